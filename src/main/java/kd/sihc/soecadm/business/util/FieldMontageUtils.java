/*
 * Builds display text from motion card rows. For each card it joins the admin org name with the
 * name of the object chosen by the card's type mode, then joins all the cards.
 */
package kd.sihc.soecadm.business.util;

import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.sihc.soecadm.common.enums.appremreg.MotionTypeEnum;

/**
 * 字段拼接
 */
public class FieldMontageUtils {

    private FieldMontageUtils() {
    }

    /**
     * 每张卡片：行政组织名称加对象（按对象类型取岗位、标准岗位、职位或干部类别）名称，以“，”相连
     */
    public static String getAdminOrgNamesAndPJNames(DynamicObjectCollection cardRows, String prefix) {
        // Cards are joined with a full-width comma, and an empty collection gives an empty string.
        return cardRows.stream().map(card -> getAdminOrgNameAndPJName(card, prefix)).collect(Collectors.joining("，"));
    }

    /**
     * 一张卡片的行政组织名称加对象名称
     */
    public static String getAdminOrgNameAndPJName(DynamicObject card, String prefix) {
        // The prefix goes before every field read, so prefix "a" reads amotiontypemode and
        // aadminorg.name.
        String typeMode = card.getString(prefix + "motiontypemode");
        String objectName = "";
        for (MotionTypeEnum type : MotionTypeEnum.values()) {
            if (type.getKey().equals(typeMode)) {
                objectName = card.getString(prefix + type.getField() + ".name");
            }
        }
        // With no matching type key, including a null mode, the object name stays empty and only
        // the org name is returned.
        return card.getString(prefix + "adminorg.name") + objectName;
    }
}
