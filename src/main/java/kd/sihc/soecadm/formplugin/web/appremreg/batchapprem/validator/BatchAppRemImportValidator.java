/*
 * Checks each row of a batch appointment and removal import before it is saved, and writes one row
 * log per row holding the joined error text, which is empty when the row passes. validate walks
 * the rows in order. It requires the employee number and employment start date, parses the date,
 * and looks up the employee and their employment status. It then runs mustInputCheck for the
 * fields each type needs, the removal-only cadre and current-post checks, and finally checks
 * consistency across every row with the same employee and start date. Remote lookups are cached
 * per employee-number-plus-start-date key within one validate call, and the first failing stage
 * usually ends the row with writeLog.
 */
package kd.sihc.soecadm.formplugin.web.appremreg.batchapprem.validator;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.StringJoiner;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.impt.common.dto.ImportBillData;
import kd.hr.impt.common.dto.ImportLog;
import kd.hr.impt.common.enu.ValidatorOrderEnum;
import kd.hrmp.hies.entry.core.validate.AbstractEntryValidateHandler;
import kd.sihc.soebs.business.domain.config.AppConfigService;
import kd.sihc.soebs.business.servicehelper.ServiceFactory;
import kd.sihc.soecadm.business.application.external.AppRemHRPIService;
import kd.sihc.soecadm.business.application.external.PersonExternalService;
import kd.sihc.soecadm.business.domain.appremreg.service.PersonDomainService;
import kd.sihc.soecadm.common.constants.BatchAppRemConstants;
import kd.sihc.soecadm.common.constants.SOECADMProjectNameConstants;
import kd.sihc.soecadm.common.enums.appremreg.AppRemTypeEnum;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang3.tuple.Pair;

/**
 * @Description 任免信息登记批量导入校验器
 */
public class BatchAppRemImportValidator extends AbstractEntryValidateHandler
		implements SOECADMProjectNameConstants, BatchAppRemConstants {

	/**
	 * Shared by all calls and resolved once when the class loads; used only for the employee
	 * lookup by number and parsed start date.
	 */
	private static final PersonDomainService service = ServiceFactory.getService(PersonDomainService.class);

	/**
	 * Returns BEFORE, so the import framework places this handler in the ValidatorOrderEnum.BEFORE
	 * group.
	 */
	@Override
	public ValidatorOrderEnum setValidatorRole() {
		return ValidatorOrderEnum.BEFORE;
	}

	@Override
	public void validate(List<ImportBillData> list, ImportLog importLog) {
		// An empty or null batch writes no row logs at all.
		if (CollectionUtils.isEmpty(list)) {
			return;
		}

		// Snapshot of every row's apprementry taken before the loop, so the cross-row checks for a
		// row also see rows that come later in the file.
		List<JSONObject> entryList = list.stream().map(billdata -> (JSONObject) billdata.getData().get("apprementry"))
				.collect(Collectors.toList());

		//缓存数据
		int baseCadreCategoryCount = 1;
		// Employees that passed both the existence and the status checks, keyed by employee number
		// concatenated with the raw start date value; later rows with the same key skip both
		// remote checks.
		Map<String, DynamicObject> employeeMap = Maps.newHashMapWithExpectedSize(list.size());
		// Error text for keys whose employee lookup or status check failed; only those two
		// failures are cached, so a later row with the same key reuses the identical joiner and
		// message without querying again.
		Map<String,StringJoiner> employeeErrorInfoMap = Maps.newHashMapWithExpectedSize(list.size());
		// Cadre flag from the check used when the cadre file is closed, cached per key.
		Map<String,Boolean> employeeNoUseCadreMap = Maps.newHashMapWithExpectedSize(list.size());
		// Pair from the cadre-file check: left is whether the person is a cadre, and right is
		// whether they fall in the user's cadre management scope, matching the error message
		// attached to each side.
		Map<String, Pair<Boolean, Boolean>> employeeIsCadreMap = Maps.newHashMapWithExpectedSize(list.size());
		// Currently valid appointment relations per key, fetched only for rows of type
		// getEnum("2").
		Map<String,DynamicObject[]> employeeAppRemRelMap = Maps.newHashMapWithExpectedSize(list.size());

		// Read once per call; true selects the cadre-file variant of the cadre check for removal
		// rows.
		Boolean isUseCadrefile = !AppConfigService.getInstance().getIsCloseCadrefile();
		for (ImportBillData billData : list) {
			// Each row collects its own messages, and the separator puts each message on its own
			// line.
			StringJoiner errorInfo = new StringJoiner("；\n");
			JSONObject entityData = billData.getData();
			JSONObject appRemEntry = (JSONObject) entityData.get("apprementry");
			String employeeNumber = appRemEntry.getString("empnumber");
			Object eStartDate = appRemEntry.get("startdate");
			String appRemType = appRemEntry.getString("appremtype");
			String appRemMethod = appRemEntry.getString("appremmethod");
			JSONObject companyObject = (JSONObject) appRemEntry.get("company");
			JSONObject adminOrgObject = (JSONObject) appRemEntry.get("adminorg");
			JSONObject positionObject = (JSONObject) appRemEntry.get("position");
			JSONObject stpositionObject = (JSONObject) appRemEntry.get("stposition");
			JSONObject jobObject = (JSONObject) appRemEntry.get("job");
			JSONObject posType = (JSONObject) appRemEntry.get("postype");
			String isMainPost = appRemEntry.getString("ismainpost");
			Date workStartDate = new Date();
			DynamicObject employee = null;

			// 校验必填字段是否为空
			if (!checkPersonMustInfo(errorInfo, employeeNumber, eStartDate)) {
				// A missing number or start date ends the row here; nothing is cached, so a later
				// row with the same values repeats this check.
				writeLog(billData, errorInfo, importLog);
				continue;
			}

			// 时间转换
			try {
				// The raw start date is turned into a string and must parse as yyyy-MM-dd; the
				// parsed value is used only for the employee lookup, while the key and the
				// cross-row matches keep the raw value.
				workStartDate = HRDateTimeUtils.parseDate(String.valueOf(eStartDate), "yyyy-MM-dd");
			} catch (ParseException e) {
				errorInfo.add(ResManager.loadKDString("“用工开始日期”时间转换异常，请检查数据。", "BatchAppRemImportValidator_2",
						"sihc-soecadm-formplugin"));
				writeLog(billData, errorInfo, importLog);
				continue;
			}

			//若人员和用工开始日期与之前有重复数据（报错信息不为空），直接使用该报错信息
			String employeeKey = employeeNumber + eStartDate;
			// A key with a cached lookup or status failure reuses that message and skips all
			// further checks for this row.
			if (employeeErrorInfoMap.containsKey(employeeKey)) {
				writeLog(billData, employeeErrorInfoMap.get(employeeKey), importLog);
				continue;
			}
			long employeeId;
			//若人员和用工开始日期与之前无重复数据（该key未缓存过），执行校验逻辑
			if (employeeMap.containsKey(employeeKey)) {
				employee = employeeMap.get(employeeKey);
				employeeId = employee.getLong("id");
			} else {
				//校验用工关系表中是否存在数据
				employee = service.queryEmployee(employeeNumber, workStartDate);
				// No employment record exists for this number at the parsed date, and the failure
				// is cached under the key.
				if (HRObjectUtils.isEmpty(employee)) {
					errorInfo.add(ResManager.loadKDString("该任免人员不存在，请检查数据。", "BatchAppRemImportValidator_4",
							"sihc-soecadm-formplugin"));
					writeLog(billData, errorInfo, importLog);
					employeeErrorInfoMap.put(employeeKey, errorInfo);
					continue;
				}

				employeeId = employee.getLong("id");
				//校验该人员是否离职
				boolean resigned = false;
				// Asks the hrpi employee service for the status of this single id; the returned
				// map is keyed by that id.
				Map employeeStatusMap = (Map) HRMServiceHelper.invokeHRMPService("hrpi", "IHRPIEmployeeService",
						"checkEmployeeStatus", new Object[]{Collections.singletonList(employeeId), "employee"});
				// When the service returns null the row is not treated as resigned; a false entry
				// for the id marks the person as resigned, and that error is cached like the
				// lookup failure.
				if (employeeStatusMap != null) {
					resigned = !((boolean) employeeStatusMap.get(employeeId));
				}
				if (resigned) {
					errorInfo.add(ResManager.loadKDString("该任免人员已离职，请检查数据。", "BatchAppRemImportValidator_5",
							"sihc-soecadm-formplugin"));
					writeLog(billData, errorInfo, importLog);
					employeeErrorInfoMap.put(employeeKey, errorInfo);
					continue;
				}

				// 缓存本次任免人员信息
				employeeMap.put(employeeKey, employee);
			}
			//校验必填项是否填写
			mustInputCheck(appRemEntry, errorInfo);
			// Any required-field error stops the row before the type-specific and cross-row
			// checks; these errors belong to the row alone and are not cached.
			if (!HRStringUtils.isEmpty(errorInfo.toString())) {
				writeLog(billData, errorInfo, importLog);
				continue;
			}

			//校验基于干部类别任免唯一
			if (AppRemTypeEnum.getEnum("1").equals(appRemType)
					&& AppRemTypeEnum.getEnum("10").equals(appRemMethod)) {
				// Counts every row in the file, this one included, that has the same employee
				// number, the same start date string, type getEnum("1") and method getEnum("10").
				List<JSONObject> cadreCategoryRows = entryList.stream()
						.filter(item -> item.getString("empnumber") != null
								&& item.getString("empnumber").equals(employeeNumber))
						.filter(item -> item.getString("startdate") != null
								&& item.getString("startdate").equals(eStartDate.toString()))
						.filter(entry -> AppRemTypeEnum.getEnum("1")
								.equals(entry.getString("appremtype")))
						.filter(entry -> AppRemTypeEnum.getEnum("10")
								.equals(entry.getString("appremmethod")))
						.collect(Collectors.toList());
				// baseCadreCategoryCount is 1, so two matching rows give a count of 2 and each of
				// them gets this message; the row still continues to the later checks.
				if (cadreCategoryRows.size() > baseCadreCategoryCount) {
					errorInfo.add(ResManager.loadKDString("只能有一条“基于干部类别任免”的任职记录，请检查数据。",
							"BatchAppRemImportValidator_23", "sihc-soecadm-formplugin"));
				}
			}

			//免职、解聘，该人员存在生效的干部任免经历，且当前任职信息是该任免产生的
			if (AppRemTypeEnum.getEnum("2").equals(appRemType)) {
				//判断该任免对象是否是干部
				if (isUseCadrefile) {
					// Cadre-file variant: both sides of the pair must be true, and each failure
					// logs and ends the row.
					Pair<Boolean, Boolean> isCadre;
					if (employeeIsCadreMap.containsKey(employeeKey)) {
						isCadre = employeeIsCadreMap.get(employeeKey);
					} else {
						isCadre = PersonExternalService.isCadreWithCadreFile(employeeId);
						employeeIsCadreMap.put(employeeKey, isCadre);
					}
					if (!isCadre.getLeft()) {
						errorInfo.add(
								ResManager.loadKDString("该任免人员非干部，无法免职，请检查数据。", "BatchAppRemImportValidator_24",
										"sihc-soecadm-formplugin"));
						writeLog(billData, errorInfo, importLog);
						continue;
					}
					if (!isCadre.getRight()) {
						errorInfo.add(ResManager.loadKDString("该人员不在您的“干部管理范围”内，无法免职，请检查数据。",
								"BatchAppRemImportValidator_35", "sihc-soecadm-formplugin"));
						writeLog(billData, errorInfo, importLog);
						continue;
					}
				}else{
					// Variant used when the cadre file is closed: only the single cadre flag is
					// checked.
					boolean isCadreNoUseCadre;
					if (employeeNoUseCadreMap.containsKey(employeeKey)) {
						isCadreNoUseCadre = employeeNoUseCadreMap.get(employeeKey);
					} else {
						isCadreNoUseCadre = PersonExternalService.isCadre(employeeId);
						employeeNoUseCadreMap.put(employeeKey, isCadreNoUseCadre);
					}
					if (!isCadreNoUseCadre) {
						errorInfo.add(
								ResManager.loadKDString("该人员非干部，无法免职，请检查数据。", "BatchAppRemImportValidator_24",
										"sihc-soecadm-formplugin"));
						writeLog(billData, errorInfo, importLog);
						continue;
					}
				}



				//存在生效的干部任免经历+是否主任职+当前生效的任免记录
				DynamicObject[] appRemRels;
				// Fetched once per key; an empty array means no valid relation and yields its own
				// message instead of the comparison below.
				if (employeeAppRemRelMap.containsKey(employeeKey)) {
					appRemRels = employeeAppRemRelMap.get(employeeKey);
				} else {
					appRemRels = AppRemHRPIService.getValidBusinessStatusAppRemRel(employeeId);
					employeeAppRemRelMap.put(employeeKey, appRemRels);
				}
				if(appRemRels.length == 0){
					errorInfo.add(ResManager.loadKDString("拟免职信息不存在生效的任免经历，请核实数据",
							"BatchAppRemImportValidator_28", "sihc-soecadm-formplugin"));
				}else{
					// Counts relations that match the row on company and department numbers, on at
					// least one of position, standard position or job number, and on both post
					// type and main-post flag; only a count of zero matters.
					int matchCount = 0;
					for (DynamicObject dynamicObject : appRemRels) {
						String companyNumber = dynamicObject.getString("company.number");
						String adminOrgNumber = dynamicObject.getString("adminorgvid.number");
						String position = dynamicObject.getString("positionvid.number");
						String stposition = dynamicObject.getString("stdpositionvid.number");
						String job = dynamicObject.getString("jobvid.number");
						String posTypeNumber = dynamicObject.getString("postype.number");
						boolean isPrimary = dynamicObject.getBoolean("isprimappoint");
						String mainPost;
						// Maps the relation's primary flag into the same value space as the row's
						// ismainpost: getEnum("31") when primary, getEnum("30") otherwise.
						if (isPrimary) {
							mainPost = AppRemTypeEnum.getEnum("31");
						} else {
							mainPost = AppRemTypeEnum.getEnum("30");
						}

						// Example: a row with company C, department D, job J, post type T and
						// ismainpost getEnum("31") matches a primary relation with C, D, job J and
						// type T even when the position numbers differ.
						if (companyObject != null && companyObject.getString("number").equals(companyNumber)
								&&adminOrgObject!= null && adminOrgObject.getString("number").equals(adminOrgNumber) ){
							//当前任职信息是由该任免（拟免职）产生
							if((positionObject != null && positionObject.getString("number") !=null && positionObject.getString("number").equals(position))
							|| (stpositionObject != null && stpositionObject.getString("number") !=null && stpositionObject.getString("number").equals(stposition))
							|| (jobObject != null && jobObject.getString("number") !=null && jobObject.getString("number").equals(job))){
								if(posType.getString("number").equals(posTypeNumber) && isMainPost.equals(mainPost)){
									matchCount++;
								}
							}
						}
					}
					// No matching relation means the proposed removal does not describe a current
					// post; this error does not end the row.
					if(matchCount == 0){
						errorInfo.add(ResManager.loadKDString("拟免职信息与现任职信息不一致，请检查数据。",
								"BatchAppRemImportValidator_27", "sihc-soecadm-formplugin"));
					}
				}

			}

			//同一个导入文件中包括：同一个人员，同一个生效日期，一个调动类型、任免方式、任岗模式。
			StringJoiner soleInfo = new StringJoiner("、");

			// Cross-row consistency runs for every row that reaches this point, including rows
			// already carrying errors from the checks above.
			List<String> rowLogList = new ArrayList<>();
			// All rows of the file with the same employee number and start date string, of any
			// type, this row included.
			List<JSONObject> sameEmployeeRows = entryList.stream()
					.filter(item -> item.getString("empnumber") != null
							&& item.getString("empnumber").equals(employeeNumber))
					.filter(item -> item.getString("startdate") != null
							&& item.getString("startdate").equals(eStartDate.toString()))
					.collect(Collectors.toList());
			// The three sets below take only type-1 rows, so type-2 rows in the group never make
			// them differ.
			Set<String> positionChangeTypeSet = sameEmployeeRows.stream()
					.filter(entry -> AppRemTypeEnum.getEnum("1")
							.equals(entry.getString("appremtype")))
					.map(object -> object.getString("positionchangetype")).collect(Collectors.toSet());
			Set<String> appRemMethodSet = sameEmployeeRows.stream()
					.filter(entry -> AppRemTypeEnum.getEnum("1")
							.equals(entry.getString("appremtype")))
					.map(object -> object.getString("appremmethod")).collect(Collectors.toSet());
			Set<String> aPostPatternSet = sameEmployeeRows.stream()
					.filter(entry -> AppRemTypeEnum.getEnum("1")
							.equals(entry.getString("appremtype")))
					.map(object -> object.getString("apostpattern")).collect(Collectors.toSet());

			// The three field checks fire only when the current row itself is type 1, while the
			// batch-name checks fire for every row in the group.
			boolean isApp = AppRemTypeEnum.getEnum("1").equals(appRemType);
			// A row without apprembatch contributes null, which counts as a distinct value: one
			// row with a batch name and one without give a set of size 2 and an error.
			Set<Object> appRemBatchCnSet = sameEmployeeRows.stream().map(object -> {
				JSONObject jsonObject = (JSONObject) object.get("apprembatch");
				return jsonObject == null ? null : jsonObject.get("zh_CN");
			}).collect(Collectors.toSet());
			Set<Object> appRemBatchTwSet = sameEmployeeRows.stream().map(object -> {
				JSONObject jsonObject = (JSONObject) object.get("apprembatch");
				return jsonObject == null ? null : jsonObject.get("zh_TW");
			}).collect(Collectors.toSet());

			// Example: two type-1 rows for the same person and date with methods M1 and M2 give
			// appRemMethodSet a size of 2, so “任免方式” is added.
			if (isApp && positionChangeTypeSet.size() > 1) {
				rowLogList.add(ResManager.loadKDString("“调动类型”", "BatchAppRemImportValidator_9", "sihc-soecadm-formplugin"));
			}
			if (isApp && appRemMethodSet.size() > 1) {
				rowLogList.add(ResManager.loadKDString("“任免方式”", "BatchAppRemImportValidator_10", "sihc-soecadm-formplugin"));
			}
			if (isApp && aPostPatternSet.size() > 1) {
				rowLogList.add(ResManager.loadKDString("“任岗模式”", "BatchAppRemImportValidator_11", "sihc-soecadm-formplugin"));
			}
			if (appRemBatchCnSet.size() > 1) {
				rowLogList.add(ResManager.loadKDString("“任免批次.简体中文”", "BatchAppRemImportValidator_30", "sihc-soecadm-formplugin"));
			}
			if (appRemBatchTwSet.size() > 1) {
				rowLogList.add(ResManager.loadKDString("“任免批次.繁體中文”", "BatchAppRemImportValidator_31", "sihc-soecadm-formplugin"));
			}

			// The field names are joined with 、 and wrapped in the prefix and suffix messages,
			// e.g. prefix + “调动类型”、“任免方式” + suffix, forming a single entry in errorInfo.
			if (!CollectionUtils.isEmpty(rowLogList)) {
				List<String> distinct = rowLogList.stream().distinct().collect(Collectors.toList());
				distinct.forEach(soleInfo::add);
				String prefix = ResManager.loadKDString("只能有一个", "BatchAppRemImportValidator_34",
						"sihc-soecadm-formplugin");
				String prefixedFields = prefix.concat(soleInfo.toString());
				String message = prefixedFields.concat(ResManager.loadKDString("，请核实数据。", "BatchAppRemImportValidator_29",
						"sihc-soecadm-formplugin"));
				errorInfo.add(
						message
						);
			}
			// Every row that reaches the end is logged, with an empty string when it passed.
			writeLog(billData, errorInfo, importLog);
		}
	}

	/**
	 * 写入日志
	 *
	 * @param billData  单据数据
	 * @param errorInfo 异常信息
	 * @param importLog 导入记录
	 */
	private void writeLog(ImportBillData billData, StringJoiner errorInfo, ImportLog importLog) {
		// Writes the row log for the sheet and row range of billData; an empty joiner is written
		// as an empty string with no punctuation.
		String errorString = errorInfo.toString();
		// 错误信息末尾自动补全句号
		if (!HRStringUtils.isEmpty(errorString) && !errorString.endsWith("。")) {
			// Messages joined with “；\n” get a closing full stop only when the last one lacks it,
			// e.g. “A；\nB” becomes “A；\nB。”.
			errorString += "。";
		}

		importLog.writeRowLog(billData.getSheetName(), billData.getStartIndex(), billData.getEndIndex(), errorString);
	}

	/**
	 * 校验必填项是否填写
	 *
	 * @param appRemEntry 条目信息
	 * @param errorInfo   异常信息
	 */
	private static void mustInputCheck(JSONObject appRemEntry, StringJoiner errorInfo) {
		// Adds at most two messages to errorInfo naming the empty required fields for the row's
		// type: one joined with 、 and one for the field required by the post pattern. Rows with an
		// empty type, or a type other than getEnum("1") or getEnum("2"), get no message here.
		String appRemType = appRemEntry.getString("appremtype");
		String positionChangeType = appRemEntry.getString("positionchangetype");
		String appRemMethod = appRemEntry.getString("appremmethod");
		String aPostPattern = appRemEntry.getString("apostpattern");
		JSONObject companyObject = (JSONObject) appRemEntry.get("company");
		JSONObject adminOrgObject = (JSONObject) appRemEntry.get("adminorg");
		JSONObject positionObject = (JSONObject) appRemEntry.get("position");
		JSONObject stpositionObject = (JSONObject) appRemEntry.get("stposition");
		JSONObject jobObject = (JSONObject) appRemEntry.get("job");
		String cadreCategory = appRemEntry.getString("cadrecategory");
		String posType = appRemEntry.getString("postype");
		String isMainPost = appRemEntry.getString("ismainpost");
		String aApPointType = appRemEntry.getString("aappointtype");
		String rapPointType = appRemEntry.getString("rappointtype");

		// pleaseFill gathers the general required fields, and mustFill gathers the field required
		// by the chosen post pattern.
		StringJoiner pleaseFill = new StringJoiner("、");
		// The empty separator is enough because aPostPattern equals at most one of the three
		// pattern values, so at most one name is ever added.
		StringJoiner mustFill = new StringJoiner("");

		if (StringUtils.isEmpty(appRemType)) {
			return;
		}

		if (AppRemTypeEnum.getEnum("1").equals(appRemType)) {

			if (StringUtils.isEmpty(positionChangeType)) {
				pleaseFill.add(ResManager.loadKDString("“调动类型”", "BatchAppRemImportValidator_9", "sihc-soecadm-formplugin"));
			}
			// Company, department, post pattern, post type and main-post flag are required only
			// when the method equals getEnum("11"); with any other method they are not checked.
			if (StringUtils.isEmpty(appRemMethod)) {
				pleaseFill.add(ResManager.loadKDString("“任免方式”", "BatchAppRemImportValidator_10", "sihc-soecadm-formplugin"));
			} else if (AppRemTypeEnum.getEnum("11").equals(appRemMethod)) {
				if (companyObject == null || HRStringUtils.isEmpty(companyObject.getString("number"))) {
					pleaseFill.add(ResManager.loadKDString("“公司.行政组织编码”", "BatchAppRemImportValidator_32", "sihc-soecadm-formplugin"));
				}
				if (adminOrgObject == null || HRStringUtils.isEmpty(adminOrgObject.getString("number"))) {
					pleaseFill.add(ResManager.loadKDString("“部门.行政组织编码”", "BatchAppRemImportValidator_33", "sihc-soecadm-formplugin"));
				}
				if (StringUtils.isEmpty(aPostPattern)) {
					pleaseFill.add(ResManager.loadKDString("“任岗模式”", "BatchAppRemImportValidator_11", "sihc-soecadm-formplugin"));
				}
				if (AppRemTypeEnum.getEnum("20").equals(aPostPattern)
						&& (stpositionObject == null || HRStringUtils.isEmpty(stpositionObject.getString("number")))) {
					mustFill.add(ResManager.loadKDString("“标准岗位”", "BatchAppRemImportValidator_19", "sihc-soecadm-formplugin"));
				}
				if (AppRemTypeEnum.getEnum("21").equals(aPostPattern)
						&& (positionObject == null || HRStringUtils.isEmpty(positionObject.getString("number")))) {
					mustFill.add(ResManager.loadKDString("“岗位”", "BatchAppRemImportValidator_20", "sihc-soecadm-formplugin"));
				}
				if (AppRemTypeEnum.getEnum("22").equals(aPostPattern)
						&& (jobObject == null || HRStringUtils.isEmpty(jobObject.getString("number")))) {
					mustFill.add(ResManager.loadKDString("“职位”", "BatchAppRemImportValidator_21", "sihc-soecadm-formplugin"));
				}
				if (StringUtils.isEmpty(posType)) {
					pleaseFill.add(ResManager.loadKDString("“任职类型”", "BatchAppRemImportValidator_13", "sihc-soecadm-formplugin"));
				}
				if (StringUtils.isEmpty(isMainPost)) {
					pleaseFill.add(ResManager.loadKDString("“是否主任职”", "BatchAppRemImportValidator_14", "sihc-soecadm-formplugin"));
				}
			}
			// Cadre category and proposed appointment type are required for every type-1 row,
			// whatever the method.
			if (StringUtils.isEmpty(cadreCategory)) {
				pleaseFill.add(ResManager.loadKDString("“干部类别”", "BatchAppRemImportValidator_12", "sihc-soecadm-formplugin"));
			}
			if (StringUtils.isEmpty(aApPointType)) {
				pleaseFill.add(ResManager.loadKDString("“拟任职任免类型”", "BatchAppRemImportValidator_15", "sihc-soecadm-formplugin"));
			}

			// Example: a type-1 row missing transfer type and cadre category yields
			// “调动类型”、“干部类别”不能为空.
			if (!StringUtils.isEmpty(pleaseFill.toString())) {
				errorInfo.add(pleaseFill
						+ ResManager.loadKDString("不能为空", "BatchAppRemImportValidator_8", "sihc-soecadm-formplugin"));
			}
			if (!StringUtils.isEmpty(mustFill.toString())) {
				errorInfo.add(mustFill
						+ ResManager.loadKDString("不能为空", "BatchAppRemImportValidator_8", "sihc-soecadm-formplugin"));
			}
		} else if (AppRemTypeEnum.getEnum("2").equals(appRemType)) {
			// Removal rows always need company, department, proposed removal type, post type and
			// main-post flag; validate compares these against the current posts.
			if (companyObject == null || HRStringUtils.isEmpty(companyObject.getString("number"))) {
				pleaseFill.add(ResManager.loadKDString("“公司.行政组织编码”", "BatchAppRemImportValidator_32", "sihc-soecadm-formplugin"));
			}
			if (adminOrgObject == null || HRStringUtils.isEmpty(adminOrgObject.getString("number"))) {
				pleaseFill.add(ResManager.loadKDString("“部门.行政组织编码”", "BatchAppRemImportValidator_33", "sihc-soecadm-formplugin"));
			}
			if (StringUtils.isEmpty(rapPointType)) {
				pleaseFill.add(ResManager.loadKDString("“拟免职任免类型”", "BatchAppRemImportValidator_16", "sihc-soecadm-formplugin"));
			}
			if (StringUtils.isEmpty(posType)) {
				pleaseFill.add(ResManager.loadKDString("“任职类型”", "BatchAppRemImportValidator_13", "sihc-soecadm-formplugin"));
			}
			if (StringUtils.isEmpty(isMainPost)) {
				pleaseFill.add(ResManager.loadKDString("“是否主任职”", "BatchAppRemImportValidator_14", "sihc-soecadm-formplugin"));
			}
			if (!StringUtils.isEmpty(pleaseFill.toString())) {
				errorInfo.add(pleaseFill
						+ ResManager.loadKDString("不能为空", "BatchAppRemImportValidator_8", "sihc-soecadm-formplugin"));
			}
		}
	}

	/**
	 * 校验人员必填信息
	 *
	 * @param errorInfo     异常信息
	 * @param employeeNumber 工号
	 * @param eStartDate      用工开始日期
	 */
	private static boolean checkPersonMustInfo(StringJoiner errorInfo, String employeeNumber, Object eStartDate) {
		// Checks the number first and the start date second, so a row missing both reports only
		// the number; returns false on the first failure, and validate then logs and skips the
		// row.
		if (StringUtils.isEmpty(employeeNumber)) {
			errorInfo.add(ResManager.loadKDString("“工号”不能为空", "BatchAppRemImportValidator_0", "sihc-soecadm-formplugin"));
			return false;
		}

		// Only null is rejected here; a date that is present but malformed is caught by the parse
		// in validate.
		if (Objects.isNull(eStartDate)) {
			errorInfo.add(ResManager.loadKDString("“用工开始日期”不能为空", "BatchAppRemImportValidator_1", "sihc-soecadm-formplugin"));
			return false;
		}

		return true;
	}
}
