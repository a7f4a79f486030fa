/*
 * Static helpers for payment bills (cas_paybill) and the draft bills attached to them. They cover
 * empty and equality checks that treat blanks and zeros as empty, number formatting, building SQL
 * IN-list text, and showing a batch operation result in a modal form. The largest method,
 * dealReverse, clones a payment bill into a new bill with negated amounts, a fresh number and
 * rebuilt draft-tracking rows. addCasDraftInfoEntry and addCasRecDraftInfoEntry append tracking
 * rows for drafts not yet present. removePayApplyCasDraftInfo detaches a draft from the source
 * payment apply bill and saves that bill. There is no mutable shared state; the only field is the
 * delimiter list used by subString.
 */
package kd.tmc.cdm.common.helper;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.DataEntitySerializerOption;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

public class CasHelper {

    /**
     * Default delimiters for subString(str, maxLength); they are tried in this order, so semicolon
     * splits are tried before comma splits.
     */
    private static final String[] DELIMITERS = new String[]{";", ","};

    /**
     * A blank String, a Long equal to 0 and a BigDecimal numerically zero (so 0.00 counts) are
     * empty; any other type is empty only when null, so Integer 0 is not empty. A null argument
     * matches no instanceof test and returns true from the last branch.
     */
    public static boolean isEmpty(Object o) {
        if(o instanceof String) {
            return o == null || o.toString().trim().length() == 0;
        }else if(o instanceof Long) {
            return o == null || (Long)o == 0L;
        }else if(o instanceof BigDecimal) {
            return o == null || ((BigDecimal)o).compareTo(BigDecimal.ZERO) == 0;
        }else {
            return o == null;
        }
    }

    public static boolean isNotEmpty(Object o) {
        return !isEmpty(o);
    }

    /**
     * Example: val 1234567.891 with scale 2 uses pattern "###,###,###,###,##0.00" and gives
     * "1,234,567.89" (DecimalFormat rounds HALF_EVEN); scale 0 gives "1,234,568". Separators
     * follow the default locale.
     */
    public static String formatDecimal(BigDecimal val, int scale) {
        DecimalFormat decimalFormat = new DecimalFormat();
        decimalFormat.applyPattern(toPattern(scale));

        return decimalFormat.format(val);
    }

    /**
     * With scale 0 the pattern has no dot, so whole numbers print with no decimal separator.
     */
    public static String toPattern(int scale) {
        StringBuilder s = new StringBuilder(25);
        s.append(scale > 0 ? "###,###,###,###,##0." : "###,###,###,###,##0");
        // One '0' per decimal place forces exactly that many fraction digits; a negative scale
        // appends none and acts like 0.
        for (int i = 0; i < scale; i++) {
            s.append('0');
        }
        return s.toString();
    }

    /**
     * Joins ids with ", " for use inside an SQL IN (...); [3, 5, 7] gives "3, 5, 7". An empty list
     * throws IllegalArgumentException.
     */
    public static String idListToInClause(List<Long> idList) {
        StringBuilder sb = new StringBuilder();
        if (idList.size() == 0) {
            throw new IllegalArgumentException("intList.size cannot be 0!");
        }
        if (idList.size() == 1) {
            sb.append(idList.get(0));
        } else {
            Iterator<Long> it = idList.iterator();
            int n = idList.size();
            // The first n-1 values get a trailing separator and the last is appended bare, so the
            // text never ends with a comma.
            for (int i = 0; i < n - 1; i++) {
                sb.append(it.next()).append(", ");
            }
            sb.append(it.next());
        }

        return sb.toString();
    }

    /**
     * Wraps each value in single quotes and separates them with ", " plus a newline; ["a", "b"]
     * gives "'a', \n'b'". Values are inserted as given. An empty list throws.
     */
    public static String idsToInClause(List<String> idList) {
        StringBuilder sb = new StringBuilder();
        if (idList.size() == 0) {
            throw new IllegalArgumentException("intList.size cannot be 0!");
        }
        if (idList.size() == 1) {
            sb.append('\'');
            sb.append(idList.get(0));
            sb.append('\'');
        } else {
            Iterator<String> it = idList.iterator();
            int n = idList.size();
            for (int i = 0; i < n - 1; i++) {
                sb.append('\'');
                sb.append(it.next());
                sb.append('\'');
                sb.append(", \n");
            }
            sb.append('\'');
            sb.append(it.next());
            sb.append('\'');
        }

        return sb.toString();
    }

    public static List<Long> getIdList(DynamicObject[] infos) {
        List<Long> idList = new ArrayList<>(infos.length);
        for (DynamicObject info : infos) {
            // A null primary key becomes 0; any other key must parse as a long or
            // NumberFormatException is thrown. Output order matches the input array.
            idList.add(info.getPkValue() == null ? 0 : Long.parseLong(info.getPkValue().toString()));
        }
        return idList;
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entityName) {
        return BusinessDataServiceHelper.loadSingle(pk, entityName);
    }

    public static String getStackTraceMessage(Exception e) {
        StringWriter sw = new StringWriter();
        PrintWriter writer = new PrintWriter(sw);
        // The flush is needed before reading the StringWriter, so the full trace, including
        // causes, is in the returned text.
        e.printStackTrace(writer);
        writer.flush();
        return sw.toString();
    }

    /**
     * Null and a blank string count as equal. Values of different runtime classes are never equal,
     * so Integer 1 and Long 1 differ. BigDecimals compare by value (1.0 equals 1.00),
     * DynamicObjects by primary key, and everything else by equals.
     */
    public static boolean isEquals(Object obj1, Object obj2) {

        if(obj1 == null && obj2 == null) {
            return true;
        }

        if(obj1== null || obj2 == null) {
            // 字符串类型处理
            if (obj2 == null && obj1 instanceof String) {
                return StringUtils.isBlank(obj1);
            }
            if (obj1 == null && obj2 instanceof String) {
                return StringUtils.isBlank(obj2);
            }

            return false;
        }

        // Rejecting different classes here makes the casts below safe for obj2.
        if(!obj1.getClass().equals(obj2.getClass())) {
            return false;
        }

        if(obj1 instanceof BigDecimal) {
            //比较数字
            return ((BigDecimal)obj1).compareTo((BigDecimal) obj2)==0;

        }else if(obj1 instanceof DynamicObject){
            //比较PK
            return((DynamicObject)obj1).getPkValue().equals(((DynamicObject)obj2).getPkValue());

        }else {
            //比较其它
            return obj1.equals(obj2);
        }
    }


    /**
     * Drops everything up to and including the first dot: "entry.amount" gives "amount" and
     * "a.b.c" gives "b.c". With no dot, or a dot at index 0, the string is returned unchanged.
     */
    public static String removeFieldPrefix(String field) {
        int index = field.indexOf('.');
        return field.substring(index > 0 ? index + 1 : 0);
    }

    public static <T> T[] mergeArrays(T[] t1, T[] t2) {
        // The copy keeps t1's runtime component type, so elements of t2 must be assignable to it
        // or an ArrayStoreException is thrown.
        T[] copyOf = Arrays.copyOf(t1, t1.length + t2.length);
        for (int i = 0; i < t2.length; i++) {
            copyOf[t1.length + i] = t2[i];
        }
        return copyOf;
    }
    public static <T> T[] mergeArrays(T[] t1, T t2) {
        T[] copyOf = Arrays.copyOf(t1, t1.length + 1);
        copyOf[t1.length ] = t2;
        return copyOf;
    }

    /**
     * 获取当前用户id
     *
     * @return
     */
    public static Long getCurrentUser() {
        return RequestContext.get().getCurrUserId();
    }

    /**
     * 获取列表中被选的不重复行数
     *
     * @param selectedRows 选中结果
     * @return 行数
     */
    public static int getSelectedRowSize(ListSelectedRowCollection selectedRows) {
        Set<Long> pkIds = new HashSet<>();
        // Rows are collected into a set by primary key, so a bill selected on several entry rows
        // counts once. Every key must be a Long or the cast fails.
        selectedRows.forEach(row -> pkIds.add((Long) row.getPrimaryKeyValue()));
        return pkIds.size();
    }

    public static boolean isEmpty(DynamicObject[] objs) {
        return objs == null || objs.length == 0;
    }

    public static OperateErrorInfo getOperateErrorInfo(Object pk, String message, String title) {
        OperateErrorInfo operateErrorInfo = new OperateErrorInfo();
        operateErrorInfo.setTitle(title);
        operateErrorInfo.setLevel(ErrorLevel.Error);
        operateErrorInfo.setPkValue(pk);
        operateErrorInfo.setMessage(message);
        return operateErrorInfo;
    }

    /**
     * Opens the bos_operationresult form modally, with a summary title, the bill numbers when some
     * bill succeeded, and at most five error messages as HTML.
     */
    public static void showOperationResultMulti(OperationResult operationResult, String operateName, IFormView view) {
        List<IOperateInfo> errorInfos = operationResult.getAllErrorOrValidateInfo();
        FormShowParameter parameters = new FormShowParameter();
        parameters.getOpenStyle().setShowType(ShowType.Modal);
        parameters.setFormId("bos_operationresult");
        parameters.setShowTitle(false);

        parameters.setCustomParam("operateName", operateName);
        HashMap<Object, Object> pkNumbers = new HashMap<>();
        if(operationResult.getSuccessPkIds() != null && !operationResult.getSuccessPkIds().isEmpty() && !operationResult.getBillNos().isEmpty()){
            pkNumbers.putAll(operationResult.getBillNos());
        }
        parameters.setCustomParam("pkNumbers", pkNumbers);
        DataEntitySerializerOption option = new DataEntitySerializerOption();
        option.setIncludeComplexProperty(true);

        // A bill with several error entries counts as one failed bill.
        int errorCount = (int) errorInfos.stream().map(IOperateInfo::getPkValue).distinct().count();
        // Arguments fill the template in order: total bills, the operation name (empty when
        // blank), the success count and the failure count.
        String title = String.format(ResManager.loadKDString("共%1$s张单据，%2$s成功%3$s张，失败%4$s张","CasHelper_1", "tmc-cdm-common"), operationResult.getBillCount(),
                StringUtils.isBlank(operateName) ? "" : operateName, operationResult.getBillCount() - errorCount, errorCount);
        parameters.setCustomParam("title", title);
        StringBuilder buf = new StringBuilder();
        buf.append("<div style='overflow:auto;word-wrap:break-word;word-break:break-all;width:100%'>");

        int len = errorInfos.size();
        // Messages are taken per error entry, not per bill, and only the first five; hasMore tells
        // the form that more exist.
        for (int i = 0; (i < 5) && (i < len); i++) {
            buf.append(errorInfos.get(i).getMessage()).append("<br/>");
        }

        parameters.setCustomParam("hasMore", errorInfos.size() > 5);
        parameters.setCustomParam("errorMsg", buf.append("</div>").toString().trim());
        view.showForm(parameters);
    }


    /**
     * 判断是数字
     * @param str
     * @return
     */
    public static boolean isNum(String str){
        try{
            // Double.parseDouble trims whitespace and accepts forms such as "1e3", "NaN" and
            // "Infinity". A null input throws NullPointerException, which is caught, so it returns
            // false.
            Double.parseDouble(str);
            return true;
        }catch (Exception e){
            return false;
        }
    }

    /**
     * 获取Long
     * @param obj
     * @return
     */
    public static Long getLong(Object obj){
        // A null argument becomes the text "null", and a decimal such as "1.0" also fails; both
        // throw NumberFormatException.
        return Long.parseLong(String.valueOf(obj));
    }


    /**
     * 获取多语言数据
     * @param obj
     * @return
     */
    public static String getLocalValue(DynamicObject obj,String prop){
        if(obj == null || isEmpty(prop)) return "";
        // Uses the current-locale text first and falls back to the plain string value when that is
        // blank; the result is never null.
        String localeValue = obj.getLocaleString(prop).getLocaleValue();
        if(isEmpty(localeValue)){
            String value = obj.getString(prop);
            return isEmpty(value) ? "":value;
        }
        return localeValue;
    }

    /**
     * 按逗号拆分获取重写字段
     * @param keyFields
     * @return
     */
    public static List<String> getOverrideField(Object keyFields){
        List<String> fieldList = new ArrayList<>(10);
        // A null argument gives an empty list.
        String fields = keyFields == null ? null : String.valueOf(keyFields);
        if(isNotEmpty(fields)){
            // Pieces are not trimmed, so "a, b" yields "a" and " b"; empty pieces from ",," are
            // dropped. An empty or null input returns the initial empty ArrayList.
            String[] field = fields.split(",");
            fieldList = Arrays.asList(field);
            fieldList = fieldList.stream().filter(StringUtils::isNotEmpty).collect(Collectors.toList());
        }
        return fieldList;
    }

    /**
     * 生成红字付款单
     * @param payBill
     * @param draftIdSet
     * @return
     */
    public static DynamicObject dealReverse(DynamicObject payBill,Set<Long> draftIdSet) {
        // The clone is returned unsaved; the caller must persist it.
        DynamicObject newPayBill = (DynamicObject) OrmUtils.clone(payBill, payBill.getDataEntityType(), true, true);
        // Header amounts are negated so the new bill offsets the original; each field must hold a
        // value for negate to work.
        newPayBill.set("actpayamt", newPayBill.getBigDecimal("actpayamt").negate());
        newPayBill.set("fee", newPayBill.getBigDecimal("fee").negate());
        newPayBill.set("localamt", newPayBill.getBigDecimal("localamt").negate());
        newPayBill.set("dpamt", newPayBill.getBigDecimal("dpamt").negate());
        newPayBill.set("dplocalamt", newPayBill.getBigDecimal("dplocalamt").negate());
        newPayBill.set("billstatus", "A");
        newPayBill.set("expectdate", null);
        newPayBill.set("bizdate", new Date());
        newPayBill.set("description", String.format(ResManager.loadKDString("【票据退票】%s", "CasHelper_0", "tmc-cdm-common"), newPayBill.getString("description")));

        // When the coding rule returns no number, the fallback is a timestamp to the second, so
        // two reversals in the same second get the same number.
        String generateNumber = CodeRuleHelper.generateNumber("cas_paybill", newPayBill, null, null);
        if (StringUtils.isEmpty(generateNumber)) {
            generateNumber = (new SimpleDateFormat("yyyyMMddHHmmss")).format(new Date());
        }
        DynamicObjectCollection draftBills = newPayBill.getDynamicObjectCollection("draftbill");

        // Ids of the drafts already on the clone's draftbill field.
        Set<Long> payBillDraftIdSet = draftBills.stream().map(x -> x.getDynamicObject("fbasedataid").getLong("id")).collect(Collectors.toSet());
        // 如果字段的票据没有反写,就重新获取
        if (!payBillDraftIdSet.containsAll(draftIdSet)){
            // Example: the clone has draft {1} and draftIdSet is {1, 2}; both are loaded and the
            // field is rebuilt as [1, 2]. If the load returns nothing, the cloned drafts stay.
            DynamicObject[] draftBillsDb = BusinessDataServiceHelper.load(draftIdSet.toArray(), EntityMetadataCache.getDataEntityType("cdm_draftbillf7"));
            if (EmptyUtil.isNoEmpty(draftBillsDb)){
                draftBills.clear();
                for (DynamicObject draftBill : draftBillsDb) {
                    DynamicObject dynamicObject = draftBills.addNew();
                    dynamicObject.set("fbasedataid", draftBill);
                    dynamicObject.set("fbasedataid_id", draftBill.getPkValue());
                }
            }
        }

        // Audit, voucher, payment and entrance fields are cleared so the new bill does not carry
        // the original's processing state.
        newPayBill.set("billno", generateNumber);
        newPayBill.set("isvoucher", null);
        newPayBill.set("auditor", null);
        newPayBill.set("auditdate", null);
        newPayBill.set("cashier", null);
        newPayBill.set("paydate", null);
        newPayBill.set("sourcetype", "CDM");
        newPayBill.set("entrance",null);

        DynamicObjectCollection entrys = newPayBill.getDynamicObjectCollection("entry");
        entrys.forEach(entry->{
            entry.set("e_payableamt", entry.getBigDecimal("e_payableamt").negate());
            entry.set("e_payablelocamt", entry.getBigDecimal("e_payablelocamt").negate());
            entry.set("e_unsettledlocalamt", entry.getBigDecimal("e_unsettledlocalamt").negate());
            entry.set("e_discountamt", entry.getBigDecimal("e_discountamt").negate());
            entry.set("e_discountlocamt", entry.getBigDecimal("e_discountlocamt").negate());
            entry.set("e_actamt", entry.getBigDecimal("e_actamt").negate());
            entry.set("e_localamt", entry.getBigDecimal("e_localamt").negate());
            entry.set("e_lockamt", entry.getBigDecimal("e_lockamt").negate());
            entry.set("e_unlockamt", entry.getBigDecimal("e_unlockamt").negate());
            entry.set("e_settledamt", BigDecimal.ZERO);
            // This must run after e_payableamt is negated: payable 100 becomes -100 and unsettled
            // becomes -100, while settled is reset to 0.
            entry.set("e_unsettledamt", entry.getBigDecimal("e_payableamt"));
            // Source ids and link rows are cleared so the new bill is not tied to the original's
            // upstream documents.
            entry.set("e_sourcebillid",0);
            entry.set("e_sourcebillentryid",0);
            entry.set("e_scheid",0);

            DynamicObjectCollection entry_lk = entry.getDynamicObjectCollection("entry_lk");
            if(EmptyUtil.isNoEmpty(entry_lk)){
                entry_lk.clear();
            }
        });

        DynamicObjectCollection draftInfoEntries = newPayBill.getDynamicObjectCollection("cas_draftinfo");
        if(EmptyUtil.isNoEmpty(draftInfoEntries)){
            // Keeps only tracking rows whose draft is in draftIdSet. Example: rows for drafts {1,
            // 3} with draftIdSet {1, 2} leave only the row for 1.
            List<DynamicObject> otherDraftList = draftInfoEntries.stream().filter(e -> !draftIdSet
                    .contains(e.getDynamicObject("draftbillinfo").getLong("id"))).collect(Collectors.toList());
            if(EmptyUtil.isNoEmpty(otherDraftList)){
                draftInfoEntries.removeAll(otherDraftList);
            }
            if(EmptyUtil.isNoEmpty(draftInfoEntries)){
                for (int i = 0; i < draftInfoEntries.size(); i++) {
                    DynamicObject draftInfoEntry = draftInfoEntries.get(i);
                    // Remaining rows lose their draft log and source ids and are renumbered from 1
                    // in srcbillindex.
                    draftInfoEntry.set("draftbilllogid", 0L);
                    draftInfoEntry.set("srcbillid", 0L);
                    draftInfoEntry.set("srcbillid", 0L);
                    draftInfoEntry.set("srcbillindex", i + 1);
                }
            }
            //都是其他票据才有可能
            else if(EmptyUtil.isNoEmpty(draftBills)){
                // Builds one row per draft on the draftbill field, using the draft's amount and
                // currency id. This branch runs only when the tracking collection had rows that
                // were all removed.
                for (int i = 0; i < draftBills.size(); i++) {
                    DynamicObject newDraft = draftBills.get(i);
                    DynamicObject fbasedataid = newDraft.getDynamicObject("fbasedataid");

                    if(EmptyUtil.isNoEmpty(fbasedataid)){
                        DynamicObject cas_draftinfo = draftInfoEntries.addNew();
                        cas_draftinfo.set("transamount", fbasedataid.getBigDecimal("amount"));
                        cas_draftinfo.set("paybillcurrency", fbasedataid.getDynamicObject("currency").getLong("id"));
                        cas_draftinfo.set("draftbillinfo",fbasedataid);
                        cas_draftinfo.set("srcbillindex",i+1);
                    }
                }
            }
        }

        return newPayBill;

    }


    /***
     *
     * @param draftInfoEntries 票据流转信息
     * @param draftBills 需要回写到票据流转信息中的票据
     */
    public static void addCasDraftInfoEntry(DynamicObjectCollection draftInfoEntries,DynamicObject... draftBills){
        if(draftInfoEntries == null || EmptyUtil.isEmpty(draftBills)){
            return;
        }
        // Drafts already tracked, matched by primary key, are skipped. The set is not updated
        // inside the loop, so a draft repeated in the arguments gets one row per occurrence.
        Set<Object> draftIdSet = draftInfoEntries.stream().map(draft -> draft.getDynamicObject("draftbillinfo").getPkValue()).collect(Collectors.toSet());
        for (DynamicObject draftBill : draftBills) {
            //新增时候不能相互影响
            if(!draftIdSet.contains(draftBill.getPkValue())){
                DynamicObject cas_draftinfo = draftInfoEntries.addNew();
                cas_draftinfo.set("transamount", draftBill.getBigDecimal("amount"));
                // The payment-side row stores the currency as an id in paybillcurrency.
                cas_draftinfo.set("paybillcurrency", draftBill.getDynamicObject("currency").getLong("id"));
                cas_draftinfo.set("draftbillinfo",draftBill);
            }
        }
    }

    /**
     * 应收票据
     * @param draftInfoEntries 票据流转信息
     * @param draftBills 需要回写到票据流转信息中的票据
     */
    public static void addCasRecDraftInfoEntry(DynamicObjectCollection draftInfoEntries,DynamicObject... draftBills){
        if(draftInfoEntries == null || EmptyUtil.isEmpty(draftBills)){
            return;
        }
        Set<Object> draftIdSet = draftInfoEntries.stream().map(draft -> draft.getDynamicObject("draftbillinfo").getPkValue()).collect(Collectors.toSet());
        for (DynamicObject draftBill : draftBills) {
            //新增时候不能相互影响
            if(!draftIdSet.contains(draftBill.getPkValue())){
                DynamicObject cas_draftinfo = draftInfoEntries.addNew();
                cas_draftinfo.set("transamount", draftBill.getBigDecimal("amount"));
                // Unlike addCasDraftInfoEntry, the receivable-side row stores the whole currency
                // object in recbillcurrency.
                cas_draftinfo.set("recbillcurrency", draftBill.getDynamicObject("currency"));
                cas_draftinfo.set("draftbillinfo",draftBill);
            }
        }
    }

    /**
     *  删除付款申请单票据流转跟踪
     * @param draftBill
     * @param payBill
     */
    public static void removePayApplyCasDraftInfo(DynamicObject draftBill,DynamicObject payBill){

        String sourcebilltype = payBill.getString("sourcebilltype");
        long sourcebillid = payBill.getLong("sourcebillid");
        // This runs only for payment bills generated from a cas_payapplybill with a nonzero source
        // id; otherwise nothing changes.
        if("cas_payapplybill".equals(sourcebilltype)&&EmptyUtil.isNoEmpty(sourcebillid)){
            // 修改付款详情-->结算号<--cas_payinfo.entry_settletnumber
            DynamicObject payapplyBill = TmcDataServiceHelper.loadSingle("cas_payapplybill","id,cas_payinfo,entry_settletnumber,entry_draftbill,cas_draftinfo,draftbillinfo", new QFilter[]{new QFilter("id", "=", sourcebillid)});
            if(EmptyUtil.isNoEmpty(payapplyBill)){
                DynamicObjectCollection cas_payinfo = payapplyBill.getDynamicObjectCollection("cas_payinfo");
                if(EmptyUtil.isNoEmpty(cas_payinfo)){
                    for (DynamicObject payInfo : cas_payinfo) {
                        String entry_settletnumber = payInfo.getString("entry_settletnumber");
                        String draftbillno = draftBill.getString("draftbillno");
                        // A payment-info row whose settlement number equals the draft number loses
                        // both that number and its draft reference.
                        if(EmptyUtil.isNoEmpty(entry_settletnumber) && entry_settletnumber.equals(draftbillno)){
                            payInfo.set("entry_settletnumber", null);
                            payInfo.set("entry_draftbill", null);
                        }
                    }
                    DynamicObjectCollection cas_draftinfo = payapplyBill.getDynamicObjectCollection("cas_draftinfo");
                    if(EmptyUtil.isNoEmpty(cas_draftinfo)){
                        // Tracking rows for this draft are removed by primary key.
                        cas_draftinfo.removeIf(draftInfo ->
                                draftBill.getPkValue().equals(draftInfo.getDynamicObject("draftbillinfo").getPkValue()));
                    }
                    // The save is inside the non-empty cas_payinfo check, so an apply bill without
                    // payment info is not saved, even if it has tracking rows.
                    SaveServiceHelper.save(new DynamicObject[]{payapplyBill});
                }
            }


        }


    }


    /**
     * 默认长度进行截取
     *
     * @param str 待截取字符
     * @param maxLength 最大长度
     * @return 截取后的字符
     */
    public static String subString(String str, int maxLength) {
        return subString(str, maxLength, DELIMITERS);
    }

    /**
     * 规则长度进行字符串截取
     * 优先按照传入的分隔符进行截取
     *
     * @param str 待截取字符
     * @param maxLength 最大长度
     * @param delimiters 分隔符
     * @return 截取后的字符
     */
    public static String subString(String str, int maxLength, String... delimiters) {
        // A blank string, or one within maxLength, is returned unchanged.
        if(StringUtils.isBlank(str) || str.length() <= maxLength) {
            return str;
        }

        for (String delimiter : delimiters) {
            // split takes a regular expression; ";" and "," match literally, but delimiters with
            // regex meaning would not.
            String[] split = str.split(delimiter);
            if(split.length == 1) {
                continue;
            }
            StringBuilder sb = new StringBuilder();
            for (String sn : split) {
                // Whole pieces are kept while they fit. Example: "aa;bbb;cc" with max 6 builds
                // "aa;bbb;"; "cc" would exceed the limit, so the trailing ";" is removed and
                // "aa;bbb" is returned.
                if(sb.length() + sn.length() > maxLength) {
                    if(sb.length() == 0) {
                        // A first piece longer than maxLength cannot be kept whole, so the next
                        // delimiter is tried.
                        break;
                    }
                    sb.delete(sb.length() - delimiter.length(), sb.length());
                    return sb.toString();
                }
                sb.append(sn).append(delimiter);
            }
        }

        // 没有分割符
        return str.substring(0, maxLength);
    }
}
