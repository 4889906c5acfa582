// Stand-in for the other module's approval form person: the bill and person ids and the form's text values,
// each under the name of its .lrmx element (FIELDS).
package kd.sdk.sihc.soebs.business.service.cadreinfo.appointeditor.common;

import java.util.HashMap;
import java.util.Map;

public class Person {
    /** The .lrmx elements, in the form's order. */
    public static final String[] FIELDS = {"XingMing", "XingBie", "ChuShengNianYue", "MinZu", "JiGuan", "ChuShengDi",
        "CanJiaGongZuoShiJian", "JianKangZhuangKuang", "ZhuanYeJiShuZhiWu", "ShuXiZhuanYeYouHeZhuanChang",
        "QuanRiZhiJiaoYu_XueLi", "QuanRiZhiJiaoYu_XueWei", "QuanRiZhiJiaoYu_XueLi_BiYeYuanXiaoXi",
        "QuanRiZhiJiaoYu_XueWei_BiYeYuanXiaoXi", "ZaiZhiJiaoYu_XueLi", "ZaiZhiJiaoYu_XueWei",
        "ZaiZhiJiaoYu_XueLi_BiYeYuanXiaoXi", "ZaiZhiJiaoYu_XueWei_BiYeYuanXiaoXi", "XianRenZhiWu", "NiRenZhiWu",
        "NiMianZhiWu", "JianLi", "JiangChengQingKuang", "NianDuKaoHeJieGuo", "ShenFenZheng"};

    private Long billId;
    private Long personId;
    private final Map<String, String> values = new HashMap<>();

    public String value(String field) {
        return values.get(field);
    }

    public void value(String field, String value) {
        values.put(field, value);
    }

    public Long getBillId() { return billId; }
    public void setBillId(Long billId) { this.billId = billId; }
    public Long getPersonId() { return personId; }
    public void setPersonId(Long personId) { this.personId = personId; }
    public String getXingMing() { return value("XingMing"); }
    public void setXingMing(String value) { value("XingMing", value); }
    public String getXingBie() { return value("XingBie"); }
    public void setXingBie(String value) { value("XingBie", value); }
    public String getChuShengNianYue() { return value("ChuShengNianYue"); }
    public void setChuShengNianYue(String value) { value("ChuShengNianYue", value); }
    public String getMinZu() { return value("MinZu"); }
    public void setMinZu(String value) { value("MinZu", value); }
    public String getJiGuan() { return value("JiGuan"); }
    public void setJiGuan(String value) { value("JiGuan", value); }
    public String getChuShengDi() { return value("ChuShengDi"); }
    public void setChuShengDi(String value) { value("ChuShengDi", value); }
    public String getCanJiaGongZuoShiJian() { return value("CanJiaGongZuoShiJian"); }
    public void setCanJiaGongZuoShiJian(String value) { value("CanJiaGongZuoShiJian", value); }
    public String getJianKangZhuangKuang() { return value("JianKangZhuangKuang"); }
    public void setJianKangZhuangKuang(String value) { value("JianKangZhuangKuang", value); }
    public String getZhuanYeJiShuZhiWu() { return value("ZhuanYeJiShuZhiWu"); }
    public void setZhuanYeJiShuZhiWu(String value) { value("ZhuanYeJiShuZhiWu", value); }
    public String getShuXiZhuanYeYouHeZhuanChang() { return value("ShuXiZhuanYeYouHeZhuanChang"); }
    public void setShuXiZhuanYeYouHeZhuanChang(String value) { value("ShuXiZhuanYeYouHeZhuanChang", value); }
    public String getQuanRiZhiJiaoYu_XueLi() { return value("QuanRiZhiJiaoYu_XueLi"); }
    public void setQuanRiZhiJiaoYu_XueLi(String value) { value("QuanRiZhiJiaoYu_XueLi", value); }
    public String getQuanRiZhiJiaoYu_XueWei() { return value("QuanRiZhiJiaoYu_XueWei"); }
    public void setQuanRiZhiJiaoYu_XueWei(String value) { value("QuanRiZhiJiaoYu_XueWei", value); }
    public String getQuanRiZhiJiaoYu_XueLi_BiYeYuanXiaoXi() { return value("QuanRiZhiJiaoYu_XueLi_BiYeYuanXiaoXi"); }
    public void setQuanRiZhiJiaoYu_XueLi_BiYeYuanXiaoXi(String value) { value("QuanRiZhiJiaoYu_XueLi_BiYeYuanXiaoXi", value); }
    public String getQuanRiZhiJiaoYu_XueWei_BiYeYuanXiaoXi() { return value("QuanRiZhiJiaoYu_XueWei_BiYeYuanXiaoXi"); }
    public void setQuanRiZhiJiaoYu_XueWei_BiYeYuanXiaoXi(String value) { value("QuanRiZhiJiaoYu_XueWei_BiYeYuanXiaoXi", value); }
    public String getZaiZhiJiaoYu_XueLi() { return value("ZaiZhiJiaoYu_XueLi"); }
    public void setZaiZhiJiaoYu_XueLi(String value) { value("ZaiZhiJiaoYu_XueLi", value); }
    public String getZaiZhiJiaoYu_XueWei() { return value("ZaiZhiJiaoYu_XueWei"); }
    public void setZaiZhiJiaoYu_XueWei(String value) { value("ZaiZhiJiaoYu_XueWei", value); }
    public String getZaiZhiJiaoYu_XueLi_BiYeYuanXiaoXi() { return value("ZaiZhiJiaoYu_XueLi_BiYeYuanXiaoXi"); }
    public void setZaiZhiJiaoYu_XueLi_BiYeYuanXiaoXi(String value) { value("ZaiZhiJiaoYu_XueLi_BiYeYuanXiaoXi", value); }
    public String getZaiZhiJiaoYu_XueWei_BiYeYuanXiaoXi() { return value("ZaiZhiJiaoYu_XueWei_BiYeYuanXiaoXi"); }
    public void setZaiZhiJiaoYu_XueWei_BiYeYuanXiaoXi(String value) { value("ZaiZhiJiaoYu_XueWei_BiYeYuanXiaoXi", value); }
    public String getXianRenZhiWu() { return value("XianRenZhiWu"); }
    public void setXianRenZhiWu(String value) { value("XianRenZhiWu", value); }
    public String getNiRenZhiWu() { return value("NiRenZhiWu"); }
    public void setNiRenZhiWu(String value) { value("NiRenZhiWu", value); }
    public String getNiMianZhiWu() { return value("NiMianZhiWu"); }
    public void setNiMianZhiWu(String value) { value("NiMianZhiWu", value); }
    public String getJianLi() { return value("JianLi"); }
    public void setJianLi(String value) { value("JianLi", value); }
    public String getJiangChengQingKuang() { return value("JiangChengQingKuang"); }
    public void setJiangChengQingKuang(String value) { value("JiangChengQingKuang", value); }
    public String getNianDuKaoHeJieGuo() { return value("NianDuKaoHeJieGuo"); }
    public void setNianDuKaoHeJieGuo(String value) { value("NianDuKaoHeJieGuo", value); }
    public String getShenFenZheng() { return value("ShenFenZheng"); }
    public void setShenFenZheng(String value) { value("ShenFenZheng", value); }
}
