/*
 * Computes the money fields of a draft trade bill held in a DynamicObject: total face amount and
 * draft count, discount interest split into own and payer shares, net discount amount and
 * collection amount. calcTradeBillAmount is the entry point and runs these steps in a fixed order,
 * because each step reads header fields such as amount and discount_interest that an earlier step
 * has just written back to the same bill. Interest is rounded to the currency's amtprecision,
 * taken from the header currency or else from the first entry's draft. The other methods build
 * serial ranges and face amounts for the two halves of a split draft, check recorded interest
 * against bank interest, and recompute allbillsamount after entries are merged.
 */
package kd.tmc.cdm.common.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.tmc.cdm.common.enums.DraftTranStatusEnum;
import kd.tmc.fbp.common.constant.Constants;
import kd.tmc.fbp.common.helper.TmcBusinessBaseHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * @Description 承兑交易单金额信息
 */
public class TradeBillAmountHelper {

    /**
     * Shared static logger; the interest methods log their inputs and running totals through it at
     * info level.
     */
    private static Log logger = LogFactory.getLog(TradeBillAmountHelper.class);

    /**
     * Multiplier that turns a percentage field into a fraction, e.g. a rate of 3.5 becomes 0.035.
     */
    private static final BigDecimal PERCENT = new BigDecimal("0.01");
    /**
     * Scale kept on the converted discount rate before it enters the interest formula, so 3.5
     * becomes 0.0350000000.
     */
    private static final int PRECISION = 10;

    /**
     * 计算总金额，总张数，贴现利息， 总贴现利息， 贴现净额，票据到期托收净额
     *
     * @param targetBill
     */
    public static void calcTradeBillAmount(DynamicObject targetBill) {
        // 计算总金额, 总张数
        Tuple<Integer, BigDecimal> integerBigDecimalTuple = sumDraftAmtAndCount(targetBill);
        // item1 of the tuple is the draft count and item2 is the summed amount, matching the order
        // in which sumDraftAmtAndCount creates it.
        targetBill.set("draftcount", integerBigDecimalTuple.item1);
        // Written before calcDiscountInterest runs, because that method reads amount back from the
        // bill and returns an empty map when it is null or zero.
        targetBill.set("amount", integerBigDecimalTuple.item2);

        // 计算贴现利息， 总贴现利息
        Map<String, BigDecimal> stringBigDecimalMap = calcDiscountInterest(targetBill);
        // getOrDefault is needed because calcDiscountInterest returns an empty map on its early
        // exit, and all three values then become zero.
        BigDecimal interest = stringBigDecimalMap.getOrDefault("discount_interest", BigDecimal.ZERO);
        BigDecimal payinterestamount = stringBigDecimalMap.getOrDefault("payinterestamount", BigDecimal.ZERO);
        BigDecimal roughlyInterest = stringBigDecimalMap.getOrDefault("roughly_interest", BigDecimal.ZERO);
        boolean ispaybyagree = targetBill.getBoolean("ispaybyagree");

        // The payer's share is only written when interest is paid by agreement; otherwise
        // payinterestamount keeps its previous value on the bill, while the map value used below
        // stays zero.
        if (ispaybyagree) {
            targetBill.set("payinterestamount", payinterestamount);
        }
        targetBill.set("discount_interest", interest);
        targetBill.set("roughly_interest", roughlyInterest);

        // 根据票据金额、贴现利息、手续费计算贴现净额
        targetBill.set("discamt", calcDiscAmt(targetBill));
        // 汇总总利息，即总计贴现利息+总计贴息事项中的总贴息
        targetBill.set("alldiscountinterest", interest.add(payinterestamount));
        // 设置汇总托收金额
        targetBill.set("collection", calcCollection(targetBill));
    }

    /**
     * 汇总票据金额、票据张数
     *
     * @param targetBill
     */
    public static Tuple<Integer, BigDecimal> sumDraftAmtAndCount(DynamicObject targetBill) {
        // With electag set, only entries whose transtatus equals the SUCCESS value add to the
        // amount; without it, every entry that has a draft adds.
        boolean isSubmitEle = targetBill.getBoolean("electag");
        DynamicObjectCollection entryList = targetBill.getDynamicObjectCollection("entrys");
        BigDecimal amount = BigDecimal.ZERO;
        for (DynamicObject entry : entryList) {
            boolean isNoEmpty = EmptyUtil.isNoEmpty(entry.getDynamicObject("draftbill"));
            boolean isNotSubmitEleOrSucc = !isSubmitEle || DraftTranStatusEnum.SUCCESS.getValue().equals(entry.getString("transtatus"));
            // 拆分的金额
            BigDecimal splitAmount = entry.getBigDecimal("billamt");
            if (isNoEmpty && isNotSubmitEleOrSucc) {
                // 票据可用余额
                BigDecimal billAmount = entry.getDynamicObject("draftbill").getBigDecimal("availableamount");
                // An entry's own split amount takes priority; the draft's available balance is
                // used only when billamt is empty.
                if (EmptyUtil.isNoEmpty(splitAmount)) {
                    amount = amount.add(splitAmount);
                } else {
                    amount = amount.add(billAmount);
                }
            }
        }
        // The count includes every entry that has a draft, whatever its transtatus, so with
        // electag set it can be larger than the number of entries summed into amount.
        int count = entryList.stream().filter(v -> !EmptyUtil.isEmpty(v.getDynamicObject("draftbill"))).toArray().length;
        return Tuple.create(count, amount);
    }

    /**
     * 根据总金额、总利息、总手续费，计算贴现净额
     * 总计票据金额-总计贴现利息-总计手续费
     *
     * @param targetBill
     */
    public static BigDecimal calcDiscAmt(DynamicObject targetBill) {
        BigDecimal sumAmt = targetBill.getBigDecimal("amount");
        // A missing or zero total short-circuits to zero without reading interest or poundage.
        if (sumAmt == null || sumAmt.floatValue() == 0) {
            return BigDecimal.ZERO;
        }

        BigDecimal disInt = targetBill.getBigDecimal("discount_interest");
        targetBill.getBigDecimal("payinterestamount");
        BigDecimal poundage = targetBill.getBigDecimal("poundage");
        // Net discount = total amount − discount interest − poundage, e.g. 10000 − 175.00 − 20 =
        // 9805.00.
        BigDecimal discAmt = sumAmt.subtract(disInt).subtract(poundage);
        DynamicObject currency = targetBill.getDynamicObject("currency");
        BigDecimal discAmount;
        if (EmptyUtil.isNoEmpty(currency)) {
            int amtprecision = currency.getInt("amtprecision");
            // The value is rounded through formatDecimal to the currency precision, and the commas
            // in the formatted text are stripped so it parses back into a BigDecimal.
            discAmount = new BigDecimal(TmcBusinessBaseHelper.formatDecimal(discAmt, amtprecision).replaceAll(",", ""));
        } else {
            // Without a header currency the net amount is returned at whatever scale the
            // subtraction produced.
            discAmount = discAmt;
        }
        return discAmount;
    }

    /**
     * 计算总贴现利息：
     * 遍历分录，每张票据的利息相加
     * 每张票据利息由汇票金额、贴现率、贴现期、太上利天数 计算得来
     *
     * @param targetBill
     */
    public static Map<String, BigDecimal> calcDiscountInterest(DynamicObject targetBill) {
        /**
         *判断贴现分录是否可编辑
         */
        boolean isEdit = targetBill.getBoolean("iseditdiscountentry");
        // Collects the discount_interest, payinterestamount and roughly_interest totals that
        // calcTradeBillAmount reads back.
        Map<String, BigDecimal> mapOfInterestAmount = new HashMap<>(4);
        DynamicObjectCollection entrys = new DynamicObjectCollection();
        int discountDays = 0;
        // An editable discount entry supplies its own draft, amount and days per row; otherwise
        // the main entrys are used and one discount_days value from the header applies to all of
        // them.
        if (isEdit) {
            entrys = targetBill.getDynamicObjectCollection("discountentry");
        } else {
            entrys = targetBill.getDynamicObjectCollection("entrys");
            discountDays = targetBill.getInt("discount_days");
        }
        // Business date passed through DateUtils.getDataFormat with the true flag before the day
        // difference is taken.
        Date bizDate = DateUtils.getDataFormat(targetBill.getDate("bizdate"), true);
        int interestDay = targetBill.getInt("interestday");
        // The discount rate is held as a percentage and converted to a fraction with scale
        // PRECISION; agreerate below is converted the same way but keeps the scale of the
        // multiplication.
        BigDecimal rate = targetBill.getBigDecimal("rate").multiply(PERCENT).setScale(PRECISION, RoundingMode.HALF_UP);
        BigDecimal agreerate = targetBill.getBigDecimal("agreerate").multiply(PERCENT);
        boolean ispaybyagree = targetBill.getBoolean("ispaybyagree");
        logger.info("discountDays is:" + discountDays + ",ispaybyagree:" + ispaybyagree + ",agreerate" + agreerate);
        BigDecimal sumAmt = targetBill.getBigDecimal("amount");

        // Any missing date, zero interest-day basis, zero rate or missing/zero total returns an
        // empty map, and the caller then treats every interest total as zero.
        if (EmptyUtil.isEmpty(bizDate) || interestDay == 0 || BigDecimal.ZERO.compareTo(rate) == 0 || sumAmt == null || sumAmt.floatValue() == 0) {
            return mapOfInterestAmount;
        }

        // 原币贴现利息默认0
        BigDecimal ownInt = Constants.ZERO;
        // 对方贴现利息默认0
        BigDecimal payInt = Constants.ZERO;
        // 未舍入的利息合计默认0
        BigDecimal roughlyInt = Constants.ZERO;
        Integer entryCurAmtprec = null;
        // All per-entry interest is rounded to this one precision, from the header currency or the
        // first entry's draft.
        Integer amtprecision = getScalaInterest(targetBill);
        if (!EmptyUtil.isEmpty(entrys)) {
            for (DynamicObject entry : entrys) {
                DynamicObject draft = null;
                BigDecimal amount = BigDecimal.ZERO;
                // Draft and amount come from dis_selectbillid/dis_subamount on discount rows and
                // from draftbill/billamt on main entries.
                if (isEdit) {
                    draft = entry.getDynamicObject("dis_selectbillid");
                    amount = entry.getBigDecimal("dis_subamount");
                } else {
                    draft = entry.getDynamicObject("draftbill");
                    amount = entry.getBigDecimal("billamt");
                }

                // Rows without a draft contribute no interest.
                if (EmptyUtil.isEmpty(draft)) {
                    continue;
                }
                // 判断是否电票
                boolean isSubmitEle = draft.getBoolean("electag");
                String transStatus = draft.getString("draftbilltranstatus");
                logger.info("isSubmitEle :" + isSubmitEle + ",succ is:" + transStatus);
                // An electronic draft adds interest only once its transfer status is "success",
                // compared case-insensitively.
                if (isSubmitEle && !"success".equalsIgnoreCase(transStatus)) {
                    continue;
                }
                // 汇票到期日
                Date expireDate = DateUtils.getDataFormat(draft.getDate("draftbillexpiredate"), true);

                if (null == entryCurAmtprec && null != draft.getDynamicObject("currency")) {
                    entryCurAmtprec = draft.getDynamicObject("currency").getInt("amtprecision");
                }

                if (isEdit) {
                    // On editable discount rows the extra days come from each row's dis_days,
                    // replacing the header value for that row.
                    discountDays = entry.getInt("dis_days");
                    targetBill.getDynamicObject("company");

                }
                //每一条贴现对应的贴现天数   贴现日至承兑汇票到期日的实际天数 + 太上利天数dis_days  discount_days
                int day = DateUtils.getDiffDays(bizDate, expireDate) - 1 + discountDays;
                logger.info("bizDate is:" + bizDate + ",expireDate is:" + expireDate + ",day is:" + day + ",rate :" + rate + ",amount:" + amount + ",interestDay:" + interestDay);

                // Interest = amount × rate × days / interestday, rounded HALF_UP to the currency
                // precision. Example: 10000 × 0.035 × 180 / 360 = 175.00.
                BigDecimal entryAmount = amount.multiply(rate).multiply(new BigDecimal(day)).divide(new BigDecimal(interestDay), amtprecision, RoundingMode.HALF_UP);
                // By agreement, the payer's share is interest × agreerate and the own share is the
                // rest, so the two always add up to the entry interest; e.g. 175.00 at 40% gives
                // 70.00 payer and 105.00 own.
                if (ispaybyagree) {
                    BigDecimal dis_payAmount = entryAmount.multiply(agreerate).setScale(amtprecision, RoundingMode.HALF_UP);
                    BigDecimal dis_ownAmount = entryAmount.subtract(dis_payAmount);
                    payInt = payInt.add(dis_payAmount);
                    ownInt = ownInt.add(dis_ownAmount);
                } else {
                    // Without agreement the whole entry interest is the own share; entryAmount
                    // already carries amtprecision, so this rescale keeps its value.
                    BigDecimal bigDecimal = entryAmount.setScale(amtprecision, RoundingMode.HALF_UP);
                    ownInt = ownInt.add(bigDecimal);

                }
                // Sums each entry's interest as computed by the divide, so the total equals the
                // own total plus the payer total.
                roughlyInt = roughlyInt.add(entryAmount);
                logger.info("roughlyInt is:" + roughlyInt);

            }
        }
        mapOfInterestAmount.put("discount_interest", ownInt);
        mapOfInterestAmount.put("payinterestamount", payInt);
        mapOfInterestAmount.put("roughly_interest", roughlyInt);
        return mapOfInterestAmount;
    }

    /**
     * 汇总票据到期托收金额
     *
     * @param targetBill
     */
    public static BigDecimal calcCollection(DynamicObject targetBill) {
        BigDecimal sumAmt = targetBill.getBigDecimal("amount");
        // A missing or zero total returns zero, as in calcDiscAmt.
        if (sumAmt == null || sumAmt.floatValue() == 0) {
            return BigDecimal.ZERO;
        }
        BigDecimal poundage = targetBill.getBigDecimal("poundage");
        // Collection on maturity is total amount less poundage only; no interest is deducted, e.g.
        // 10000 − 20 = 9980.
        BigDecimal discColl = sumAmt.subtract(poundage);
        DynamicObject currency = targetBill.getDynamicObject("currency");
        BigDecimal collection;
        if (EmptyUtil.isNoEmpty(currency)) {
            int amtprecision = currency.getInt("amtprecision");
            // Rounded to the currency precision via formatDecimal with commas removed, the same
            // way as the net discount amount.
            collection = new BigDecimal(TmcBusinessBaseHelper.formatDecimal(discColl, amtprecision).replaceAll(",", ""));
        } else {
            collection = discColl;
        }
        return collection;
    }

    /**
     * Returns a single draft's amount net of discount interest, using the header's rate,
     * interest-day basis and discount_days, and returns zero on the same missing or zero inputs as
     * calcDiscountInterest. Unlike calcDiscountInterest, the dates are used without passing
     * through DateUtils.getDataFormat, and the face amount comes from the draft's amount field.
     * With amount 10000, rate 3.5, 180 days and a 360-day basis, the interest is 175.00 and the
     * result is 9825.00.
     */
    public static BigDecimal calcEleDiscountInterest(DynamicObject targetBill, DynamicObject draft) {
        Integer amtprecision = getScalaInterest(targetBill);
        Date bizDate = targetBill.getDate("bizdate");
        int interestDay = targetBill.getInt("interestday");
        int discountDays = targetBill.getInt("discount_days");
        BigDecimal rate = targetBill.getBigDecimal("rate").multiply(PERCENT).setScale(PRECISION, RoundingMode.HALF_UP);
        BigDecimal amount = draft.getBigDecimal("amount");
        if (EmptyUtil.isEmpty(bizDate) || interestDay == 0 || BigDecimal.ZERO.compareTo(rate) == 0 || amount == null || amount.floatValue() == 0) {
            return BigDecimal.ZERO;
        }
        Date expireDate = draft.getDate("draftbillexpiredate");
        // 根据汇票到期日、 票据金额、利率、计息天数、付息天数（汇票天数+汇票到期日差额天数）计算利息
        int day = DateUtils.getDiffDays(bizDate, expireDate) - 1 + discountDays;
        BigDecimal netAmount = amount.subtract(amount.multiply(rate).multiply(new BigDecimal(day)).divide(new BigDecimal(interestDay), amtprecision, RoundingMode.HALF_UP));
        return netAmount.setScale(amtprecision, RoundingMode.HALF_UP);
    }

    /**
     * The header currency wins; otherwise only the first entry's draft currency is consulted, and
     * the result stays 0 when neither yields a currency.
     */
    public static Integer getScalaInterest(DynamicObject targetBill) {
        DynamicObject currency = targetBill.getDynamicObject("currency");
        Integer entryCurAmtprec = 0;
        //票据币别
        if (EmptyUtil.isNoEmpty(currency)) {
            entryCurAmtprec = currency.getInt("amtprecision");
            logger.info("amtprecision is:" + entryCurAmtprec);
        } else {
            DynamicObjectCollection entry = targetBill.getDynamicObjectCollection("entrys");
            if (EmptyUtil.isNoEmpty(entry)) {
                // Without a header currency, the first entry's draft currency decides the
                // precision for the whole bill; with no draft or draft currency it stays 0.
                DynamicObject draft = entry.get(0).getDynamicObject("draftbill");
                if (draft != null && draft.getDynamicObject("currency") != null) {
                    entryCurAmtprec = draft.getDynamicObject("currency").getInt("amtprecision");
                }
            }
        }
        logger.info("interest is that:" + entryCurAmtprec);
        return entryCurAmtprec;
    }


    /**
     * 判断是否可以不用确认
     *
     * @param tradeBill
     * @return
     */
    public static boolean notConfirmDisounctInterest(DynamicObject tradeBill) {
        // Bank-side payer interest and bank-side own interest recorded on the bill.
        BigDecimal payInteramount_bank = tradeBill.getBigDecimal("payinteramount_bank");
        BigDecimal ownDiscountInterest = tradeBill.getBigDecimal("owndiscountinterest");
        // 贴息和利息全为0 则不需要检测是否需要强制确认
        if ((BigDecimal.ZERO.compareTo(payInteramount_bank) == 0) && (BigDecimal.ZERO.compareTo(ownDiscountInterest) == 0)) {
            logger.info("not need Confirm");
            return true;
        }
        boolean iseditdiscountentry = tradeBill.getBoolean("iseditdiscountentry");
        BigDecimal payinterestamount = tradeBill.getBigDecimal("payinterestamount");
        BigDecimal discount_interest = tradeBill.getBigDecimal("discount_interest");
        // 原币贴现利息=原币银行利息
        boolean ownInterestBalance = discount_interest.compareTo(ownDiscountInterest) == 0;
        // Header totals must equal the bank totals exactly under compareTo, so 70.0 and 70.00
        // count as equal.
        boolean payInterestBalance = payinterestamount.compareTo(payInteramount_bank) == 0;

        // 如果原币利息与原币银行利息相等，对方利息与对方银行利息也相等
        boolean isNotNeedConfirm = ownInterestBalance && payInterestBalance;
        logger.info("isNotNeedConfirm is：" + isNotNeedConfirm);

        if (!isNotNeedConfirm) {
            return false;
        }

        // With editable discount rows, every row's own and payer interest must also match its bank
        // values; one mismatched row is enough to require confirmation.
        if (iseditdiscountentry) {
            DynamicObjectCollection discountentrys = tradeBill.getDynamicObjectCollection("discountentry");
            for (DynamicObject discountentry : discountentrys) {
                BigDecimal dis_owninterest_bank = discountentry.getBigDecimal("dis_owninterest_bank");
                BigDecimal dis_payinterest_bank = discountentry.getBigDecimal("dis_payinterest_bank");
                BigDecimal dis_payinterestamount = discountentry.getBigDecimal("dis_payinterestamount");
                BigDecimal dis_interest = discountentry.getBigDecimal("dis_interest");
                boolean isDisPayInterestBalance = dis_payinterestamount.compareTo(dis_payinterest_bank) == 0;
                boolean isDisOwnInterestBalance = dis_interest.compareTo(dis_owninterest_bank) == 0;
                if (!isDisPayInterestBalance || !isDisOwnInterestBalance) {
                    return false;
                }
            }
        }
        return true;
    }

    public static Map<String, Object> addSecondSplitEntry(DynamicObject draftBillDy, BigDecimal preSplitAmount) {
        // 是否按等分
        boolean isByEqualDifferent = BigDecimal.ZERO.compareTo(preSplitAmount) != 0;

        // 子票据分录：票据总份数-第一条拆分票据份数
        long subbillquantity_Sec = 1;
        if (isByEqualDifferent) {
            // 票据总份数
            // 可用金额
            long allQuantity = draftBillDy.getBigDecimal("availableamount").multiply(new BigDecimal("100")).longValue();
            // 第一条拆分金额
            long preQuantity = preSplitAmount.multiply(new BigDecimal("100")).longValue();
            // The second entry keeps the remaining pieces, e.g. 100000 − 30000 for a 300.00 first
            // split gives 70000.
            subbillquantity_Sec = allQuantity - preQuantity;
        }
        // 第二条拆分票据起始子票据流水号：拆分前票据起始私票流水号
        long subbillstartflag_Sec = draftBillDy.getLong("subbillstartflag");
        // 标准票面金额
        BigDecimal subbillamount_Sec = draftBillDy.getBigDecimal("standardbillamount");
        if (isByEqualDifferent) {
            // On the amount path the face amount is pieces × standard amount; on the single-piece
            // path it stays one standard amount.
            subbillamount_Sec = new BigDecimal(subbillquantity_Sec).multiply(subbillamount_Sec);
        }

        //拆分票据结束流水号：起始流水号+份数-1
        long subbillendflag_Sec = subbillstartflag_Sec + subbillquantity_Sec - 1;
        //拆分票据号范围
        String subbillsrange_Sec = subbillstartflag_Sec + "-" + subbillendflag_Sec;
        return getSubDataMap(subbillendflag_Sec, subbillstartflag_Sec, subbillquantity_Sec, subbillsrange_Sec, subbillamount_Sec);
    }

    public static Map<String, Object> addFisrtSplitEntry(DynamicObject draftBillDy, BigDecimal preSplitAmount) {
        // 是否按等分
        boolean isByEqualDifferent = BigDecimal.ZERO.compareTo(preSplitAmount) != 0;
        // 拆分前票据结束私票流水号
        long subbillendflag = draftBillDy.getLong("subbillendflag");
        // 减数
        long minuend = 1;
        if (isByEqualDifferent) {
            long allQuantity = draftBillDy.getBigDecimal("availableamount").multiply(new BigDecimal("100")).longValue();
            long preQuantity = preSplitAmount.multiply(new BigDecimal("100")).longValue();
            // Here the same piece arithmetic gives an offset from the original start serial, not a
            // count.
            minuend = allQuantity - preQuantity;
        }

        // 起始私票流水号
        long subbillstartflag = draftBillDy.getLong("subbillstartflag") + minuend;
        // 份数
        long subbillquantity = subbillendflag + 1 - subbillstartflag;
        String subbillsrange = subbillstartflag + "-" + subbillendflag;
        // 标准金额
        BigDecimal standardAmount = draftBillDy.getBigDecimal("standardbillamount");
        // 标准金额X份数=总票面金额
        BigDecimal subbillamount = standardAmount.multiply(new BigDecimal(subbillquantity));
        return getSubDataMap(subbillendflag, subbillstartflag, subbillquantity, subbillsrange, subbillamount);

    }

    /**
     * Packs one split entry's end serial, start serial, piece count, "start-end" range text and
     * face amount into a map under the matching field names.
     */
    public static Map<String, Object> getSubDataMap(long subbillendflag, long subbillstartflag, long subbillquantity, String subbillsrange, BigDecimal subbillamount) {
        Map<String, Object> map = new HashMap<>(5);
        map.put("subbillendflag", subbillendflag);
        map.put("subbillstartflag", subbillstartflag);
        map.put("subbillquantity", subbillquantity);
        map.put("subbillsrange", subbillsrange);
        map.put("subbillamount", subbillamount);
        return map;
    }


    /**
     * 合并完表体的金额设置
     *
     * @param billTradeBill
     */
    public static void setAllBillAmount(DynamicObject billTradeBill) {
        BigDecimal allBillAmount = billTradeBill.getBigDecimal("allbillsamount");
        BigDecimal tradeBillAmount = billTradeBill.getBigDecimal("amount");

        // When allbillsamount is already non-zero and equals amount, it is left as is; otherwise
        // it is recomputed from the entries.
        if (BigDecimal.ZERO.compareTo(allBillAmount) != 0 && tradeBillAmount.compareTo(allBillAmount) == 0) {
            return;
        }


        BigDecimal newAllBillAmount = BigDecimal.ZERO;
        DynamicObjectCollection entrys = billTradeBill.getDynamicObjectCollection("entrys");
        for (DynamicObject entry : entrys) {
            BigDecimal billamt = entry.getBigDecimal("billamt");

            // An entry with no split amount, or a zero split amount, uses the draft's full face
            // amount; an entry with no draft adds nothing.
            if (null == billamt || BigDecimal.ZERO.compareTo(billamt) == 0) {

                // Unlike sumDraftAmtAndCount, the fallback here is the draft's face amount rather
                // than its available balance.
                BigDecimal billAmount = entry.getDynamicObject("draftbill") == null ? BigDecimal.ZERO : entry.getDynamicObject("draftbill").getBigDecimal("amount");

                newAllBillAmount = newAllBillAmount.add(billAmount);
            } else {
                newAllBillAmount = newAllBillAmount.add(billamt);
            }

        }

        // Only allbillsamount is written; amount and the other totals are left untouched.
        billTradeBill.set("allbillsamount", newAllBillAmount);

    }
}
