/*
 * Links payable bills (cdm_payablebill) to electronic payable bills (cdm_electronic_pay_deal) in
 * two ways. comfirmBill reloads both selections and runs three checks. It then lets confirmRelated
 * pair each payable bill with an electronic bill that has the same receiver name and amount, and
 * writes both sides in a new transaction. reletedCreate instead builds one payable bill per
 * electronic bill in buildPayableBillsByPre, using batch base-data lookups, then saves, submits
 * and audits them. Both paths write the payable bill's number and id back into the electronic
 * bill, and run drawbillsave on INVOICESIGNED or CS03 bills that their transfer-status checks let
 * through.
 */
package kd.tmc.cdm.common.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.cdm.common.constant.CdmBizConstant;
import kd.tmc.cdm.common.enums.DraftBillStatusEnum;
import kd.tmc.cdm.common.enums.DraftTranStatusEnum;
import kd.tmc.cdm.common.enums.EleDraftBillStatusEnum;
import kd.tmc.cdm.common.enums.EleDraftNoteStatusEnum;
import kd.tmc.cdm.common.enums.ReceivePayTypeEnum;
import kd.tmc.cdm.common.enums.SettleMentTypeEnum;
import kd.tmc.cdm.common.enums.SourceEnum;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;
import kd.tmc.fbp.common.helper.TmcParameterHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

import org.apache.commons.lang3.tuple.Pair;

/**
 * 电子票据关联应付票据
 */
public class RlatedPreBillHelper {
	private static final Log logger = LogFactory.getLog(RlatedPreBillHelper.class);

	/**
	 * Links existing payable bills to the selected electronic bills. Both selections are reloaded
	 * by id, so the checks and the matching work on stored values rather than on the caller's
	 * objects. The three checks run in order. The first non-empty message is shown as a tip and
	 * the method returns false, so confirmRelated is reached only when all three pass, and its
	 * result is returned.
	 */
	public static Boolean comfirmBill(DynamicObject[] payBills, DynamicObject[] preBills, IFormView view) {
		logger.info("===========确认关联开始===============");
		Set<Long> payableBillIds = getBillIdsFromBill(payBills);
		Set<Long> electronicBillIds = getBillIdsFromBill(preBills);
		DynamicObjectCollection payableBills = getDynamicObjectColls("cdm_payablebill",
				payableBillIds);
		DynamicObjectCollection electronicPayBills = getDynamicObjectColls("cdm_electronic_pay_deal",
				electronicBillIds);
		// 校验选中的应付票据是否都是已审核状态
		String validateMsg = validateBillStatus(payableBills);
		if (EmptyUtil.isNoEmpty(validateMsg)) {
			view.showTipNotification(validateMsg);
			return false;
		}
		// 校验选中的应付电子票据是否都有对应应付票据
		String prebillvalidateMsg = validatePreBill(electronicPayBills);
		if (EmptyUtil.isNoEmpty(prebillvalidateMsg)) {
			view.showTipNotification(prebillvalidateMsg);
			return false;
		}
		// 校验选中的应付票据是否都是没有关联过电子票据
		String payablebillvalidateMsg = validateBill(payableBills);
		if (EmptyUtil.isNoEmpty(payablebillvalidateMsg)) {
			view.showTipNotification(payablebillvalidateMsg);
			return false;
		}

		logger.info("===========确认关联开始匹配===============");
		return confirmRelated(payableBills, electronicPayBills, view);
	}

	/**
	 * Builds one payable bill per selected electronic bill and takes each through save, submit and
	 * audit. It returns false only when the build yields an empty list. That happens when the
	 * selection is empty or when a bill's company needs an apply form. Otherwise it returns true
	 * once the operations have been issued.
	 */
	public static Boolean reletedCreate(DynamicObject[] preBills, DynamicObject draftBillType, IFormView view) {
		logger.info("===========关联生成应付票据开始===============");
		Set<Long> electronicBillIds = getBillIdsFromBill(preBills);
		DynamicObjectCollection electronicPayBills = getDynamicObjectColls("cdm_electronic_pay_deal",
				electronicBillIds);
		List<DynamicObject> results = buildPayableBillsByPre(electronicPayBills, draftBillType, view);
		if (results != null && results.size() < 1) {
			return false;
		}
		if (results.size() > 0) {
			List<Long> ids = new ArrayList<>(8);
			List<Long> invoicesignedIds = new ArrayList<>();
			//保存应付票据
			SaveServiceHelper.save(results.toArray(new DynamicObject[0]));
			// 更新电票的来源单据信息
			SaveServiceHelper.update(electronicPayBills.toArray(new DynamicObject[0]));
			// ids collects every new bill for submit and audit, while invoicesignedIds collects
			// only the subset that also needs drawbillsave.
			for (DynamicObject result : results) {
				ids.add(result.getLong("id"));
				String eledraftstatus = result.getString("eledraftstatus");
				String eledraftstatusnew = result.getString("eledraftstatusnew");
				boolean isAudiDrawbill = false;
				// 是否调用收票-是否配置了票据传输接口
				String appId = AppMetadataCache.getAppInfo("cdm").getId();
				DynamicObject drawerCompany = result.getDynamicObject("drawercompany");
				// This is a per-company app parameter read for the drawer company. If no
				// organisation matched the drawer name, there is no such parameter and it counts as off.
				boolean isElectronicBill = drawerCompany != null && (boolean) TmcParameterHelper.getAppParameter(appId, drawerCompany.getLong("id"),
						"iselectronicbill");
				String billMedium = result.getDynamicObject("draftbilltype").getString("billmedium");
				// 票据传输状态不为空且不等于失败，或未配置票据传输接口，或为纸票时，不需要调用收票
				String draftBillTranStatus = result.getString("draftbilltranstatus");
				// isAudiDrawbill marks bills that skip drawbillsave: a transfer status that is set
				// and not FAILING, the parameter off (including no drawer company), or the
				// parameter on with billmedium "1". buildPayableBillsByPre gives INVOICESIGNED and
				// CS03 bills no transfer status. So if that field is empty, such a bill with the
				// parameter on and a billmedium other than "1" is not skipped.
				if ((StringUtils.isNotEmpty(draftBillTranStatus)&& !DraftTranStatusEnum.FAILING.getValue().equals(
						draftBillTranStatus) || !isElectronicBill) ||
					 isElectronicBill && "1".equals(billMedium)) {
					isAudiDrawbill = true;
				}
				// Only bills whose electronic status is CS03 or INVOICESIGNED and that were not
				// marked above are queued for drawbillsave.
				if ((EleDraftNoteStatusEnum.CS03.getValue().equals(eledraftstatusnew)
						|| EleDraftBillStatusEnum.INVOICESIGNED.getValue().equals(eledraftstatus))
                        && !isAudiDrawbill) {
					invoicesignedIds.add(result.getLong("id"));
				}
			}
			// One option object serves all three operations. Submit runs before audit on the full
			// id list, and drawbillsave runs last on the queued subset, after those bills have
			// gone through audit.
			OperateOption option = OperateOption.create();
			TmcOperateServiceHelper.execOperate("submit", "cdm_payablebill", ids.toArray(new Object[0]),
					option);
			TmcOperateServiceHelper.execOperate("audit", "cdm_payablebill", ids.toArray(new Object[0]),
					option);
			if (invoicesignedIds.size() > 0) {
				TmcOperateServiceHelper.execOperate("drawbillsave", "cdm_payablebill",invoicesignedIds.toArray(new Object[0]),
						option);
			}
			logger.info("关联生成结束，共生成" + ids.size() + "张应付票据，其中" + invoicesignedIds.size() + "调用确认收票");
		}

		return true;
	}

	/**
	 * Maps each electronic bill to a new, unsaved payable bill and writes the new bill's number
	 * and id into the electronic bill. Six lookups run once for the whole selection: drawer
	 * organisation, drawer account, receiver bank, acceptor institution and the two grade banks.
	 * Each is kept in a map keyed by name or account number, so the loop reads maps instead of
	 * querying once per bill. Returns an empty list as soon as one bill needs an apply form.
	 */
	private static List<DynamicObject> buildPayableBillsByPre(DynamicObjectCollection electronicPayBills,
			DynamicObject draftBillType, IFormView view) {
		// 查询所有出票人(电票的出票人单位名称)对应的内部组织财务信息
		Set<String> issueticketertexts = getElecValueByProp(electronicPayBills, "issueticketertext");
		// Keys are bos_org names. A drawer name with no matching organisation later gives a null
		// drawercompany.
		Map<String, DynamicObject> drawerorgObjects = findOrgByNames(issueticketertexts);
		// 查询所有出票人账户(电票的出票人账户)对应的银行账户信息
		Set<String> issueticketacctexts = getElecValueByProp(electronicPayBills, "issueticketacctext");
		// Keyed by the bd_accountbanks number, which is matched against the electronic bill's
		// drawer account text.
		Map<String, DynamicObject> draweraccounts = findBankByNumbers(issueticketacctexts);
		// 查询所有收票人银行(电票的收款银行名称)对应的银行网点信息
		Set<String> collectionbanktexts = getElecValueByProp(electronicPayBills, "collectionbanktext");
		Map<String, DynamicObject> recBanks = findBeBankByNames(collectionbanktexts);
		// 查询所有承兑人（保贴人）对应的金融机构信息
		Set<String> promisertexts = getElecValueByProp(electronicPayBills, "promisertext");
		Map<String, DynamicObject> promiseBanks = findFinOrgInfos(promisertexts);
		// 查询所有出票人组织机构代码对应的银行网点信息
		Set<String> issueticketgrades = getElecValueByProp(electronicPayBills, "issueticketgrade");
		// Both grade maps are built from bd_bebank names, with the same helper used for the
		// receiver bank.
		Map<String, DynamicObject> issueGrades = findBeBankByNames(issueticketgrades);
		// 查询所有承兑人组织机构代码对应的银行网点信息
		Set<String> promisegrades = getElecValueByProp(electronicPayBills, "promisegrade");
		Map<String, DynamicObject> promiseGrades = findBeBankByNames(promisegrades);
		List<DynamicObject> resultbills = new ArrayList<>();
		MainEntityType payableBillEntityType = EntityMetadataCache.getDataEntityType("cdm_payablebill");
		// 为新单据预生成主键
		long[] pkIds = DB.genLongIds(payableBillEntityType.getAlias(), electronicPayBills.size());
		int i = 0;
		for (DynamicObject eleRecDraftBill : electronicPayBills) {
			logger.info("RlatedPreBillHelper.buildPayableBillsByPre 开始", eleRecDraftBill.getPkValue());
			DynamicObject result = new DynamicObject(payableBillEntityType, pkIds[i]);
			i++;
			// 单据状态
			result.set("billstatus", BillStatusEnum.SAVE.getValue());
			// 来源单据id
			result.set("sourcebillid", eleRecDraftBill.get("id"));
			// 收付类型
			result.set("rptype", ReceivePayTypeEnum.PAYBILL.getValue());
			// 票据状态
			result.set("draftbillstatus", DraftBillStatusEnum.REGISTERED.getValue());
			// 业务日期
			result.set("bizdate", new Date());
			result.set("draftbilltype", draftBillType);
			String deliverName = eleRecDraftBill.getString("preholdername");
			String ticketStatus = eleRecDraftBill.getString("ticketstatus");
			if (EleDraftBillStatusEnum.INVOICE.getValue().equals(ticketStatus)
					|| EleDraftBillStatusEnum.INVOICESIGNED.getValue().equals(ticketStatus)) {
				deliverName = eleRecDraftBill.getString("issueticketertext");
			}
			// 出票日期
			result.set("issuedate", eleRecDraftBill.get("issueticketdate"));
			// 承兑日期
			result.set("acceptdate", eleRecDraftBill.get("promisedate"));
			// 票据到期日期
			result.set("draftbillexpiredate", eleRecDraftBill.get("exchangebillexpiredate"));
			// 可转让
			result.set("istransfer", eleRecDraftBill.getBoolean("istransfer") ? "1" : "0");
			// 所属公司
			result.set("company", eleRecDraftBill.getDynamicObject("company"));
			if (null == eleRecDraftBill.get("company")) {
				logger.info("RlatedPreBillHelper.buildReceivableBill bill company is null eleRecId = {}",
						eleRecDraftBill.getPkValue());
			}
			// 来源
			result.set("source", SourceEnum.HANDREGISTER.getValue());
			// 创建时间
			result.set("createtime", new Date());
			// 合同号
			result.set("contractno", eleRecDraftBill.getString("tradecontractno"));
			// 是否分包
			result.set("issplit", eleRecDraftBill.get("grdbag"));
			// A range such as "1-100" is split on "-": start 1, end 100, quantity 100 - 1 + 1 =
			// 100. Text without "-" is stored only as subbillrange, and the three numeric fields
			// stay unset.
			String subRange = eleRecDraftBill.getString("subrange");
			result.set("subbillrange", subRange);
			if (EmptyUtil.isNoEmpty(subRange) && subRange.contains("-")) {
				long subBillStartFlag = Long.parseLong(subRange.split("-")[0]);
				long subBillEndFlag = Long.parseLong(subRange.split("-")[1]);
				result.set("subbillstartflag", subBillStartFlag);
				result.set("subbillendflag", subBillEndFlag);
				result.set("subbillquantity",  subBillEndFlag-subBillStartFlag +1);
			}
			// 出票人单位
			DynamicObject drawerorgObject = drawerorgObjects.get(eleRecDraftBill.getString("issueticketertext"));
			result.set("drawercompany", drawerorgObject);
			// drawername falls back to a single space when the electronic drawer text is empty.
			result.set("drawername", StringUtils.isEmpty(eleRecDraftBill.getString("issueticketertext")) ? " "
					: eleRecDraftBill.getString("issueticketertext"));
			// 出票人账号
			DynamicObject draweraccount = draweraccounts.get(eleRecDraftBill.getString("issueticketacctext"));
			result.set("draweraccount", draweraccount);
			// 出票人开户行名称 、出票人开户行行号
			String issueticketbanktext = eleRecDraftBill.getString("issueticketbanktext");
			String issueticketbankno = eleRecDraftBill.getString("issueticketbankno");
			// The electronic bill's bank text takes precedence. When it is empty and an account
			// was found, the name of the account's bank is used, and nothing is set if that
			// account has no bank.
			if (EmptyUtil.isEmpty(issueticketbanktext) && EmptyUtil.isNoEmpty(draweraccount)) {
				if (draweraccount.getDynamicObject("bank") != null) {
					result.set("drawerbankname", draweraccount.getDynamicObject("bank").getString("name"));
				}
			} else {
				result.set("drawerbankname", issueticketbanktext);
			}

			// The bank number follows the same rule. With an empty electronic number, the
			// account's bank is reloaded as bd_finorginfo. Its union_number is used when it has no
			// bebank link; otherwise the number of the linked bd_bebank is used.
			if (EmptyUtil.isEmpty(issueticketbankno) && EmptyUtil.isNoEmpty(draweraccount)) {
				if (draweraccount.getDynamicObject("bank") != null) {
					DynamicObject finOrgInfoDO = TmcDataServiceHelper.loadSingle(
							draweraccount.getDynamicObject("bank").getPkValue(), "bd_finorginfo");
					if (finOrgInfoDO.getDynamicObject("bebank") == null) {
						result.set("drawerbankno", finOrgInfoDO.getString("union_number"));
					} else {
						DynamicObject beBank = TmcDataServiceHelper.loadSingle(
								finOrgInfoDO.getDynamicObject("bebank").getPkValue(), "bd_bebank");
						result.set("drawerbankno", beBank.getString("number"));
					}
				}
			} else {
				result.set("drawerbankno", issueticketbankno);
			}
			// 收款人
			Pair<String, Object> receiverBD = findComparableBD(eleRecDraftBill.getString("collectionertext"));
			// 收款人类型
			result.set("receivertype", receiverBD.getLeft());
			// receiverBD comes from findComparableBD, so the receiver is a loaded bos_org,
			// bd_supplier, bd_customer or bos_user, or the plain name under "other". payeetype
			// gets the same left value as receivertype.
			result.set("payeetype", receiverBD.getLeft());
			result.set("receiver", receiverBD.getRight());
			// 收款单位名称
			result.set("receivername", eleRecDraftBill.get("collectionertext"));
			// 收款账号
			result.set("receiveraccount", eleRecDraftBill.get("collectionacctext"));
			// 收款开户行、收款开户行行号
			String collectionbanktext = eleRecDraftBill.getString("collectionbanktext");
			// When the bank text is empty but an account is present, the bank is looked up through
			// the receiver, or through the account alone when the receiver is "other".
			if (EmptyUtil.isEmpty(collectionbanktext) && eleRecDraftBill.get("collectionacctext") != null) {
				// fillUserData reads receiver and receiveraccount back from the new bill, so both
				// have to be set before this call, as they are above.
				fillUserData(result);
			} else {
				// Otherwise the bank comes from the batch map by bank name. The bank number is
				// that entry's union_number, or the electronic bill's own collectionbankno when no
				// bd_bebank name matched.
				DynamicObject recBank = recBanks.get(collectionbanktext);
				if (recBank != null) {
					result.set("receiverbank", recBank);
				}
				result.set("receiverbankno",
						recBank == null ? eleRecDraftBill.get("collectionbankno") : recBank.getString("union_number"));
			}
			// 承兑人名称
			result.set("acceptername", eleRecDraftBill.get("promisertext"));
			DynamicObject promiseBank = promiseBanks.get(eleRecDraftBill.getString("promisertext"));
			// With no matching financial institution, 0 is stored as an empty reference and the
			// electronic bill's acceptor text is kept as the acceptor name.
			result.set("accepterfinorg", promiseBank == null ? 0 : promiseBank);
			result.set("acceptername", promiseBank == null ? eleRecDraftBill.get("promisertext") : promiseBank.get("name"));
			// 承兑账号、承兑行行号、承兑行名称
			String promiseracctext = eleRecDraftBill.getString("promiseracctext");
			// An empty acceptor account is stored as the string "0" rather than left empty.
			if (EmptyUtil.isEmpty(promiseracctext)) {
				result.set("accepteraccount", "0");
			} else {
				result.set("accepteraccount", eleRecDraftBill.get("promiseracctext"));
			}
			String promiserbankno = eleRecDraftBill.getString("promiserbankno");
			// The acceptor bank number and name use the electronic bill's own text and fall back
			// to the matched institution only when that text is empty. With no institution, the
			// empty text is stored as is.
			if (EmptyUtil.isEmpty(promiserbankno) && null != promiseBank) {
				result.set("accepterbankno", promiseBank.get("union_number"));
			} else {
				result.set("accepterbankno", promiserbankno);
			}

			String promiserbanktext = eleRecDraftBill.getString("promiserbanktext");
			if (EmptyUtil.isEmpty(promiserbanktext) && null != promiseBank) {
				result.set("accepterbankname", promiseBank.get("name"));
			} else {
				result.set("accepterbankname", promiserbanktext);
			}
			// Currency is set only when present, so a missing currency leaves whatever the new
			// bill already holds.
			DynamicObject currencyObj = eleRecDraftBill.getDynamicObject("currency");
			if (currencyObj != null) {
				result.set("currency", currencyObj);
			}
			// 金额、可用金额、票据余额
			result.set("amount", eleRecDraftBill.get("amount"));
			// availableamount and supperbillamount repeat the electronic amount already used for
			// amount.
			result.set("availableamount", eleRecDraftBill.get("amount"));
			result.set("supperbillamount", eleRecDraftBill.get("amount"));
			//供应链标准金额不能为0
			result.set("standardbillamount",0.01);
			// 说明
			result.set("paybilltype","other");
			result.set("description", eleRecDraftBill.get("explain"));
			// 出票人评级、出票人授信等级
			DynamicObject issueGrade = issueGrades.get(eleRecDraftBill.getString("issueticketgrade"));
			if (issueGrade != null) {
				result.set("issueticketgrade", issueGrade);
			}
			result.set("issueticketcreditlevel", eleRecDraftBill.get("issueticketcreditlevel"));
			// 出票人评级到效日
			result.set("issueticketexpiredate", eleRecDraftBill.get("issueticketexpiredate"));
			DynamicObject promiseGrade = promiseGrades.get(eleRecDraftBill.getString("promisegrade"));
			// 承兑人评级、承兑人授信等级、承兑人评级到效日
			if (promiseGrade != null) {
				result.set("promisegrade", promiseGrade);
			}
			result.set("promisecreditlevel", eleRecDraftBill.get("promisecreditlevel"));
			result.set("promiseexpiredate", eleRecDraftBill.get("promiseexpiredate"));
			//票据类型赋值
			setBillType(result);
			// 判断是否需要申请单
			DynamicObject company = result.getDynamicObject("company");
			// The apply-form check runs per bill after billtype is set. It uses the bill's company
			// and the settlement type of the draft bill type passed in by the caller, which is the
			// same for every bill in this call.
			DynamicObject draftbilltype = result.getDynamicObject("draftbilltype");
			String settlementtype = draftbilltype.getString("settlementtype");
			boolean needApply = DraftHelper.isNeedContorlApply(company.getLong("id"), settlementtype);
			// When any bill's company and settlement type need an apply form, building stops and
			// an empty list is returned, so no bill is saved.
			if (needApply) {
				view.showErrorNotification(ResManager.loadKDString("请先完成开票申请。", "RecSupContractPlugin_1",
						"tmc-cdm-common"));
				return new ArrayList<>();
			}
			// 修改时间
			result.set("modifytime", new Date());
			// 关联的电子票据信息
			result.set("eledraftstatus",eleRecDraftBill.get("ticketstatus"));
			result.set("draftbillno", eleRecDraftBill.get("billno"));
			result.set("relatedelcbillid", eleRecDraftBill.getLong("id"));
			result.set("isrelatedprebill", true);
			result.set("electag",true);
			String eledraftstatus = eleRecDraftBill.getString("ticketstatus");
			String eledraftstatusnew = eleRecDraftBill.getString("notestatus");
			// A new bill gets transfer status HANDLEING unless its electronic bill is
			// INVOICESIGNED or its note status is CS03. Those bills keep the field as created, and
			// reletedCreate later reads it when deciding on drawbillsave.
			if (!EleDraftBillStatusEnum.INVOICESIGNED.getValue().equals(eledraftstatus)
					&& !EleDraftNoteStatusEnum.CS03.getValue().equals(eledraftstatusnew)) {
				// 票据传输状态=处理中
				result.set("draftbilltranstatus", DraftTranStatusEnum.HANDLEING.getValue());
			}
			// The number is generated after the fields above are filled, with the bill itself
			// passed to the coding rule. It is generated before being copied into the electronic
			// bill's sourcenumber.
			result.set("billno", CodeRuleHelper.generateNumber("cdm_payablebill", result, null, null));
			result.set("eledraftstatusnew",eleRecDraftBill.get("notestatus"));
			result.set("elccirculatestatus",eleRecDraftBill.getString("cirstatus"));
			//待保存的结果集
			resultbills.add(result);
			//修改对应的电票来源单据编号、来源单据id
			eleRecDraftBill.set("sourcenumber",result.getString("billno"));
			// sourceid holds the string form of the pregenerated id. These changes stay in memory
			// until reletedCreate updates the electronic bills.
			eleRecDraftBill.set("sourceid",result.getString("id"));
			eleRecDraftBill.set("rptype",ReceivePayTypeEnum.PAYBILL.getValue());
		}
		logger.info("关联生成" + resultbills.size() + "张应付票据");
		return resultbills;
	}

	/**
	 * Collects the distinct values of one property across the electronic bills for the batch
	 * lookups. A null or empty collection gives an empty set.
	 */
	private static Set<String> getElecValueByProp(DynamicObjectCollection elecbills, String propname) {
		Set<String> values = new HashSet<>();
		if (EmptyUtil.isEmpty(elecbills) || elecbills.size() < 1) {
			return values;
		}
		for (DynamicObject elecbill : elecbills) {
			values.add(elecbill.getString(propname));
		}
		return values;
	}

	/**
	 * Fills receiverbank and receiverbankno from the receiver account. A supplier or customer goes
	 * to dealSupplierOrCustomer when it has no linked internal unit, or when it has one and the
	 * bill's company is internal. A user goes to dealUserdata. Everything else goes to fillOther,
	 * including bos_org receivers and a supplier or customer with an internal unit under a
	 * non-internal company.
	 */
	private static void fillUserData(DynamicObject paybill) {
		// 收款账号
		String receiveraccount = paybill.getString("receiveraccount");
		// 动态对象模式——实体取得属性值
		DynamicObject receiver = paybill.getDynamicObject("receiver");
		// 收款人的类型
		String entityName = receiver == null ? null : receiver.getDataEntityType().getName();
		DynamicObject innerOrg = null;
		boolean isInternalOrg = false;
		if("bd_supplier".equals(entityName)||"bd_customer".equals(entityName)) {
			// 该收款方关联的内部单位是否存在
			innerOrg = BaseDataHelper.getInternalOrg(receiver);
			//当前实体的所属公司是否是内部公司
			isInternalOrg = BaseDataHelper.isInternalOrg(paybill.getDynamicObject("company"));
		}

		// 收款方为供应商或客户，且没有关联的内部单位
		if ((StringUtils.equals(entityName, "bd_supplier") || StringUtils.equals(entityName, "bd_customer"))
				&& innerOrg == null) {
			dealSupplierOrCustomer(paybill, receiveraccount, receiver);
		} else if ((StringUtils.equals(entityName, "bd_supplier") || StringUtils.equals(entityName, "bd_customer"))
				&& innerOrg != null && isInternalOrg) {
			// 收款方为供应商或客户，关联的内部单位存在，且所属公司为内部公司
			dealSupplierOrCustomer(paybill, receiveraccount, receiver);
		} else if (StringUtils.equals(entityName, "bos_user")) {
			// 个人
			dealUserdata(paybill, receiveraccount);
		} else {
			// 其他
			fillOther(paybill, receiveraccount);
		}
	}

	/**
	 * Loads the first record of the receiver's entity type that has a bank entry with this
	 * account. It is found by account, not by the receiver's id. Its entry_bank rows are then
	 * scanned for an exact account match, and the first matching row fills the bill. With no
	 * match, the bank fields are left untouched.
	 */
	private static void dealSupplierOrCustomer(DynamicObject paybill, String receiveraccount, DynamicObject receiver) {
		// 供应商或客户类型，查出其下的收款账号信息
		DynamicObject bank = TmcDataServiceHelper.loadSingle(receiver.getDataEntityType().getName(),
				"bankaccount,bank", new QFilter[] {
						new QFilter("entry_bank.bankaccount", "=", receiveraccount) });
		if (EmptyUtil.isEmpty(bank)) {
			return;
		}
		DynamicObjectCollection entryBank = bank.getDynamicObjectCollection("entry_bank");
		if (EmptyUtil.isEmpty(entryBank)) {
			return;
		}
		for (DynamicObject entry : entryBank) {
			if (entry.getString("bankaccount").equals(receiveraccount)) {
				fillSupplierOrCustomer(paybill, entry);
				break;
			}
		}
	}

	/**
	 * Sets receiverbank from the entry's bank, then reloads that bank from its own entity to read
	 * union_number into receiverbankno. The number is only filled when the entry has a bank.
	 */
	private static void fillSupplierOrCustomer(DynamicObject paybill, DynamicObject entry) {
		paybill.set("receiverbank", entry.getDynamicObject("bank"));
		// 获取银行网点信息
		if (EmptyUtil.isNoEmpty(entry.getDynamicObject("bank"))) {
			DynamicObject bdBebankDO = TmcDataServiceHelper.loadSingle(entry.getDynamicObject("bank").getPkValue(),
					entry.getDynamicObject("bank").getDataEntityType().getName());
			paybill.set("receiverbankno", bdBebankDO.getString("union_number"));
		}
	}

	/**
	 * Looks up personal payee accounts in er_payeer by account number and uses the first row's
	 * payerbank. When no row matches, nothing changes.
	 */
	private static void dealUserdata(DynamicObject paybill, String receiveraccount) {
		QFilter filter = new QFilter("payeraccount", "=", receiveraccount);
		// 个人收款账号信息
		DynamicObject[] payeerDO = TmcDataServiceHelper.load("er_payeer", "id,payerbank", new QFilter[] { filter });
		if (EmptyUtil.isNoEmpty(payeerDO)) {
			DynamicObject payerbankDO = payeerDO[0].getDynamicObject("payerbank");
			paybill.set("receiverbank", payerbankDO);
			DynamicObject bdBebankDO = TmcDataServiceHelper.loadSingle(payerbankDO.getPkValue(),
					payerbankDO.getDataEntityType().getName());
			paybill.set("receiverbankno", bdBebankDO.getString("union_number"));
		}
	}

	/**
	 * Finds bd_accountbanks rows by account number and takes the first row's bank. receiverbankno
	 * becomes that bank's union_number, and receiverbank becomes the id of its linked bebank, or
	 * is cleared when there is no link. With no row or no bank, both fields stay as they were.
	 */
	private static void fillOther(DynamicObject paybill, String receiveraccount) {
		QFilter filter = new QFilter("bankaccountnumber", "=", receiveraccount);
		// 金融机构账户信息通过账号获取其下的银行网点
		DynamicObject[] accountbanksDO = TmcDataServiceHelper.load("bd_accountbanks", "bank,bebank",
				new QFilter[] { filter });
		if (EmptyUtil.isEmpty(accountbanksDO)) {
			return;
		}
		// 对应金融机构银行账户默认开户银行（这里的开户行是个金融机构信息）中的关联银行网点信息
		DynamicObject bankDO = accountbanksDO[0].getDynamicObject("bank");
		if (EmptyUtil.isEmpty(bankDO)) {
			return;
		}
		// 获取银行网点号（内码）
		paybill.set("receiverbankno", bankDO.getString("union_number"));
		DynamicObject bebankDO = bankDO.getDynamicObject("bebank");
		if (!EmptyUtil.isEmpty(bebankDO)) {
			// 取得银行网点中 的 银行网点ID
			paybill.set("receiverbank", bebankDO.getPkValue());
		} else {
			// 如果为空，置空
			paybill.set("receiverbank", null);
		}
	}

	/**
	 * Each lookup matches the full name exactly, takes the first row and reloads it in full. Later
	 * entity types are queried only when earlier ones find nothing. For example, a name shared by
	 * an organisation and a supplier resolves to bos_org.
	 */
	private static Pair<String, Object> findComparableBD(String value) {
		QFilter nameQFilter = new QFilter("name", "=", value);
		DynamicObject[] orgArr = TmcDataServiceHelper.load("bos_org", "id", new QFilter[] { nameQFilter });
		if (orgArr.length > 0) {
			DynamicObject bosOrg = TmcDataServiceHelper.loadSingle(orgArr[0].getPkValue(), "bos_org");
			return Pair.of("bos_org", bosOrg);
		}
		DynamicObject[] supplierArr = TmcDataServiceHelper.load("bd_supplier", "id", new QFilter[] { nameQFilter });
		if (supplierArr.length > 0) {
			DynamicObject bdSupplier = TmcDataServiceHelper.loadSingle(supplierArr[0].getPkValue(), "bd_supplier");
			return Pair.of("bd_supplier", bdSupplier);
		}
		DynamicObject[] customerArr = TmcDataServiceHelper.load("bd_customer", "id", new QFilter[] { nameQFilter });
		if (customerArr.length > 0) {
			DynamicObject bdCustomer = TmcDataServiceHelper.loadSingle(customerArr[0].getPkValue(), "bd_customer");
			return Pair.of("bd_customer", bdCustomer);
		}
		DynamicObject[] userArr = TmcDataServiceHelper.load("bos_user", "id", new QFilter[] { nameQFilter });
		if (userArr.length > 0) {
			DynamicObject bosUser = TmcDataServiceHelper.loadSingle(userArr[0].getPkValue(), "bos_user");
			return Pair.of("bos_user", bosUser);
		}
		return Pair.of("other", value);
	}

	/**
	 * Builds a name-to-bd_bebank map. When several banks share a name, the last one loaded is
	 * kept, and names that match nothing are absent, so map reads return null.
	 */
	private static Map<String, DynamicObject> findBeBankByNames(Set<String> bankNames) {
		Map<String, DynamicObject> banks = new HashMap<>();
		QFilter nameQFilter = new QFilter("name", "in", bankNames.toArray());
		DynamicObject[] loads = TmcDataServiceHelper.load("bd_bebank", "id,name,union_number", new QFilter[]{nameQFilter});
		if (EmptyUtil.isNoEmpty(loads) && loads.length > 0) {
			for (DynamicObject load : loads) {
				banks.put(load.getString("name"), load);
			}
		}
		return banks;
	}

	/**
	 * Same pattern for bos_org by name, loading only id, number and name.
	 */
	private static Map<String, DynamicObject> findOrgByNames(Set<String> issueticketertexts) {
		Map<String, DynamicObject> orgs = new HashMap<>();
		QFilter nameQFilter = new QFilter("name", "in", issueticketertexts.toArray());
		DynamicObject[] loads = TmcDataServiceHelper.load("bos_org", "id,number,name", new QFilter[]{nameQFilter});
		if (EmptyUtil.isNoEmpty(loads) && loads.length > 0) {
			for (DynamicObject load : loads) {
				orgs.put(load.getString("name"), load);
			}
		}
		return orgs;
	}

	/**
	 * Same pattern for bd_finorginfo, keeping union_number so the acceptor bank number can fall
	 * back to it.
	 */
	private static Map<String, DynamicObject> findFinOrgInfos(Set<String> promisertexts) {
		Map<String, DynamicObject> orgInfos = new HashMap<>();
		QFilter nameQFilter = new QFilter("name", "in", promisertexts);
		DynamicObject[] loads = TmcDataServiceHelper.load("bd_finorginfo", "id,number,name,union_number",
				new QFilter[]{nameQFilter});
		if (EmptyUtil.isNoEmpty(loads) && loads.length > 0) {
			for (DynamicObject load : loads) {
				orgInfos.put(load.getString("name"), load);
			}
		}
		return orgInfos;
	}

	/**
	 * Same pattern for bd_accountbanks, but keyed by account number. bank.id and bank.name are
	 * loaded so the drawer bank name can come from the account.
	 */
	private static Map<String, DynamicObject> findBankByNumbers(Set<String> issueticketacctexts) {
		Map<String, DynamicObject> banks = new HashMap<>();
		QFilter numberQFilter = new QFilter("number", "in", issueticketacctexts);
		DynamicObject[] loads = TmcDataServiceHelper.load("bd_accountbanks", "id,number,name,bank.id,bank.name"
				, new QFilter[]{numberQFilter});
		if (EmptyUtil.isNoEmpty(loads) && loads.length > 0) {
			for (DynamicObject load : loads) {
				banks.put(load.getString("number")
						, load);
			}
		}
		return banks;
	}

	/**
	 * Derives billtype from the draft bill type's settlement type and billmedium. The bank and
	 * business types each choose between two constants by whether billmedium is "1"; the check and
	 * promissory types have one constant each. Any other settlement type, or no draft bill type,
	 * leaves billtype unset.
	 */
	private static void setBillType(DynamicObject payablebill){
		DynamicObject draftbilltype = payablebill.getDynamicObject("draftbilltype");
		if(EmptyUtil.isNoEmpty(draftbilltype)){
			//结算方式
			String settlementtype = draftbilltype.getString("settlementtype");
			//票据介质
			String billMedium = draftbilltype.getString("billmedium");
			if(StringUtils.equals(settlementtype, SettleMentTypeEnum.BANK.getValue())){
				//银票
				if("1".equals(billMedium)){
					payablebill.set("billtype", CdmBizConstant.PAYABLEBILL_BANK);
				}else{
					payablebill.set("billtype", CdmBizConstant.PAYABLEBILL_BANK_ELECT);
				}
			}else if(StringUtils.equals(settlementtype, SettleMentTypeEnum.BUSINESS.getValue())){
				//商票
				if("1".equals(billMedium)){
					payablebill.set("billtype", CdmBizConstant.PAYABLEBILL_BUSINESS);
				}else{
					payablebill.set("billtype", CdmBizConstant.PAYABLEBILL_BUSINESS_ELECT);
				}
			}else if(StringUtils.equals(settlementtype, SettleMentTypeEnum.CHECK.getValue())){
				//支票
				payablebill.set("billtype", CdmBizConstant.PAYABLEBILL_CHECK);
			}else if(StringUtils.equals(settlementtype, SettleMentTypeEnum.PROMISSORY.getValue())){
				//本票（无纸化）
				payablebill.set("billtype", CdmBizConstant.PAYABLEBILL_PROMISSORY);
			}
		}
	}

	/**
	 * Pairs each payable bill with an electronic bill and writes the changes in one new
	 * transaction. For each payable bill, the electronic bills are scanned in order and the first
	 * with an equal receiver name and amount is taken. Because compareTo is used, 100.00 and 100.0
	 * count as equal. The matched electronic bill is removed from the caller's collection, so it
	 * cannot match a second payable bill.
	 */
	private static boolean confirmRelated(DynamicObjectCollection payableBills, DynamicObjectCollection electronicPayBills, IFormView view) {

		ArrayList<DynamicObject> payableresult = new ArrayList<>();
		ArrayList<DynamicObject> electronicresult = new ArrayList<>();
		ArrayList<Long> invoicesignedIds = new ArrayList<>();
		for (DynamicObject paybill : payableBills) {
			String receivername = paybill.getString("receivername");
			BigDecimal amount = paybill.getBigDecimal("amount");
			for (DynamicObject electronicPayBill : electronicPayBills) {
				String collectionertext = electronicPayBill.getString("collectionertext");
				BigDecimal preamount = electronicPayBill.getBigDecimal("amount");
				// Name matching is exact, so any difference in spacing or case prevents a match.
				if (receivername.equals(collectionertext) && amount.compareTo(preamount) == 0) {
					// 匹配上对应的电票,设置应付票据的更新信息
					paybill.set("relatedelcbillid", electronicPayBill.getLong("id"));
					paybill.set("draftbillno", electronicPayBill.getString("billno"));
					paybill.set("eledraftstatusnew", electronicPayBill.getString("notestatus"));
					paybill.set("eledraftstatus", electronicPayBill.getString("ticketstatus"));
					paybill.set("elccirculatestatus", electronicPayBill.getString("cirstatus"));
					paybill.set("electag", true);
					paybill.set("isrelatedprebill", true);
					paybill.set("contractno",electronicPayBill.getString("tradecontractno"));
					// 是否分包
					//是否有分票
					paybill.set("issplit", electronicPayBill.get("grdbag"));
					String subRange = electronicPayBill.getString("subrange");
					paybill.set("subbillrange", subRange);
					if (EmptyUtil.isNoEmpty(subRange) && subRange.contains("-")) {
						long subBillStartFlag = Long.parseLong(subRange.split("-")[0]);
						long subBillEndFlag = Long.parseLong(subRange.split("-")[1]);
						paybill.set("subbillstartflag", subBillStartFlag);
						paybill.set("subbillendflag", subBillEndFlag);
						paybill.set("subbillquantity",  subBillEndFlag-subBillStartFlag +1);
					}
					//票据编码信息的赋值
				    DraftHelper.setBillCodeinfo(paybill);
					String eledraftstatus = paybill.getString("eledraftstatus");
					String eledraftstatusnew = paybill.getString("eledraftstatusnew");
					String draftbilltranstatus = paybill.getString("draftbilltranstatus");
					// Transfer status becomes HANDLEING in two cases. One is when the electronic
					// bill is neither INVOICESIGNED nor CS03 and the transfer is not SUCCESS. The
					// other is when it is INVOICESIGNED or CS03 and the transfer is FAILING. For
					// example, an unsigned bill with an empty status becomes HANDLEING, while a
					// CS03 bill with an empty status stays empty.
					if((!EleDraftBillStatusEnum.INVOICESIGNED.getValue().equals(eledraftstatus) &&
							!EleDraftNoteStatusEnum.CS03.getValue().equals(eledraftstatusnew) &&
							!DraftTranStatusEnum.SUCCESS.getValue().equals(draftbilltranstatus))  ||
								(EleDraftBillStatusEnum.INVOICESIGNED.getValue().equals(eledraftstatus)
							|| EleDraftNoteStatusEnum.CS03.getValue().equals(eledraftstatusnew))
							&& EmptyUtil.isNoEmpty(draftbilltranstatus) && !DraftTranStatusEnum.SUCCESS.getValue().equals(draftbilltranstatus)
							&& DraftTranStatusEnum.FAILING.getValue().equals(draftbilltranstatus)){
						paybill.set("draftbilltranstatus", DraftTranStatusEnum.HANDLEING.getValue());
					}
					//修改对应的电票来源单据编号、来源单据id
					electronicPayBill.set("rptype",ReceivePayTypeEnum.PAYBILL.getValue());
					electronicPayBill.set("sourcenumber",paybill.getString("billno"));
					electronicPayBill.set("sourceid",paybill.getString("id"));
					//当电票信息"电票状态"字段 = 已收票 || CS03已接收且未清算时调用收票
					//当票据传输状态不为空且不等于失败时，不需要
					boolean isAudi = false;
					// The status is re-read after the step above, so a value set there counts
					// here. A bill is queued for drawbillsave only when it is INVOICESIGNED or
					// CS03 and its status is empty or FAILING at this point. The CS03 bill with an
					// empty status from the example above is therefore queued.
					String draftBillTranStatus = paybill.getString("draftbilltranstatus");
					if(StringUtils.isNotEmpty(draftBillTranStatus) && !DraftTranStatusEnum.FAILING.getValue().equals(
							draftBillTranStatus)){
						isAudi = true;
					}
					if((EleDraftNoteStatusEnum.CS03.getValue().equals(eledraftstatusnew)
							|| EleDraftBillStatusEnum.INVOICESIGNED.getValue().equals(eledraftstatus))
							&& !isAudi){
						invoicesignedIds.add(paybill.getLong("id"));
					}
					payableresult.add(paybill);
					electronicresult.add(electronicPayBill);
					//匹配后将该电票从待匹配列表中移除
					electronicPayBills.remove(electronicPayBill);
					// The break right after the removal ends the scan, so the for-each iterator is
					// not advanced again after the collection has changed.
					break;
				}
			}
		}
		// Unmatched bills are reported by billno, joined with ";" and with the last separator cut,
		// so "P1;P2;" becomes "P1;P2". Matched bills already carry isrelatedprebill true in
		// memory, so only unmatched bills whose flag is false are listed. If none qualify, the
		// method goes on and saves the matched pairs.
		if (payableresult.size() != payableBills.size() ){
			StringBuilder builder = new StringBuilder();
			for (DynamicObject paybill : payableBills) {
				boolean isrelatedprebill = paybill.getBoolean("isrelatedprebill");
				if(!isrelatedprebill){
					builder.append(paybill.getString("billno")) ;
					builder.append(";");
				}
			}
			if (builder!=null && builder.length()>0){
				String billno = builder.substring(0, builder.length() - 1);
				String errMsg = String.format(ResManager.loadKDString("应付票据“%s”未匹配上对应的预开票票据，请检查。", "RlatedPreBillHelper_5",
						"tmc-cdm-common"), billno);
				view.showTipNotification(errMsg);
				return false;
			}
		}
		// 需要启动事务处理
		TXHandle tx = TX.requiresNew();
		Throwable failure = null;
		try {
			if (payableresult.size() > 0) {
				// Payable bills are updated before electronic bills, and drawbillsave runs last
				// inside the same transaction.
				SaveServiceHelper.update(payableresult.toArray(new DynamicObject[0]));
			}
			if (electronicresult.size() > 0) {
				SaveServiceHelper.update(electronicresult.toArray(new DynamicObject[0]));
			}
			//已经收票的电票，需要引用后台的收票操作
			if (invoicesignedIds.size() > 0) {
				OperateOption option = OperateOption.create();
				TmcOperateServiceHelper.execOperate("drawbillsave", "cdm_payablebill",invoicesignedIds.toArray(new Object[0]),option);
			}
		} catch (Throwable ex) {
			failure = ex;
			tx.markRollback();
			throw ex;
		} finally {
			if (tx != null) {
				if (failure != null) {
					try {
						tx.close();
					} catch (Throwable closeEx) {
						failure.addSuppressed(closeEx);
					}
				} else {
					tx.close();
				}
			}
		}
		logger.info("确认关联，更新应付票据：" + payableresult.size() + "张;更新电票" + electronicresult.size() + "张;包含"
				+ invoicesignedIds.size() + "张电票状态=已收票，调用确认收票");
		return true;
	}

	/**
	 * 校验应付票据是否都已关联预出票票据
	 */
	private static String validateBill(DynamicObjectCollection payableBills) {
		// Returns a message only when every payable bill already has isrelatedprebill true, so one
		// unrelated bill is enough to pass. An empty collection also gets the message, because the
		// flag starts true.
		boolean isAllPre = true;
		String errorMessage = "";
		for (DynamicObject payableBill : payableBills) {
			Boolean isrelatedprebill = payableBill.getBoolean("isrelatedprebill");
			if (!isrelatedprebill) {
				isAllPre = false;
				break;
			}
		}
		if (isAllPre) {
			errorMessage = ResManager.loadKDString("所有应付票据都已经关联预出票票据，不能重复操作!", "RlatedPreBillHelper_0", "tmc-cdm-common");
		}
		return errorMessage;
	}

	/**
	 * Returns a message only when every electronic bill has a non-zero sourceid, so one bill with
	 * sourceid 0 lets the whole selection pass. An empty collection also gets the message.
	 */
	private static String validatePreBill(DynamicObjectCollection electronicPayBills) {
		boolean isAllRelated = true;
		String errorMessage = "";
		for (DynamicObject electronicPayBill : electronicPayBills) {
			Long sourceid = electronicPayBill.getLong("sourceid");
			if (sourceid == 0) {
				isAllRelated = false;
				break;
			}
		}
		if (isAllRelated) {
			errorMessage = ResManager.loadKDString("已关联应付票据，不能重复关联。", "RlatedPreBillHelper_1", "tmc-cdm-common");
		}
		return errorMessage;
	}

	/**
	 * Returns the message at the first bill whose billstatus is not "C", and an empty collection
	 * passes.
	 */
	private static String validateBillStatus(DynamicObjectCollection payableBills) {
		String errorMessage = "";
		for (DynamicObject payableBill : payableBills) {
			String status = payableBill.getString("billstatus");
			if (!"C".equals(status)) {
				errorMessage = ResManager.loadKDString("只能对已审核的应付票据确认关联。", "RlatedPreBillHelper_2", "tmc-cdm-common");
				break;
			}
		}
		return errorMessage;
	}

	/**
	 * Loads the full bills of the given entity by id and copies them into a new collection. Later
	 * removals from that collection do not touch the loaded array.
	 */
	private static DynamicObjectCollection getDynamicObjectColls(String entityName, Set<Long> billIds) {
		DynamicObjectCollection result = new DynamicObjectCollection();
		DynamicObject[] bills = BusinessDataServiceHelper.load(billIds.toArray(),
				EntityMetadataCache.getDataEntityType(entityName));
		for (DynamicObject bill : bills) {
			result.add(bill);
		}
		return result;
	}

	/**
	 * Collects the distinct ids of the selected rows. Null or empty input gives an empty set, and
	 * duplicate ids collapse into one.
	 */
	private static Set<Long> getBillIdsFromBill(DynamicObject[] bills) {
		Set<Long> billIds = new HashSet<>();
		if (bills != null && bills.length > 0) {
			for (DynamicObject bill : bills) {
				billIds.add(bill.getLong("id"));
			}
		}
		return billIds;
	}
}
