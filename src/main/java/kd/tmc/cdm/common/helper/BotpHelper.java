/*
 * Pushes source bills into target bills through the BOTP conversion service, and writes or reads
 * the link records that tie source and target bills together. The push methods find a conversion
 * rule, call ConvertServiceHelper.push, and load the target objects with their references filled.
 * All but pushBySpecifiedEntry then stamp each target with a bill number from the code-rule
 * service. The relation methods turn entity keys into table ids from T_META_EntityInfo and build
 * BFRow records. They write business links (tracker table plus lk table) on a TMC or caller-given
 * route, then system links into T_BOTP_BillTracker inside TX.requiresNew. getLinkedBill and
 * getLinkedBillIds read T_BOTP_BillTracker back in either direction.
 */
package kd.tmc.cdm.common.helper;

import java.security.SecureRandom;
import java.sql.ResultSet;
import java.sql.Types;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.coderule.api.ICodeRuleService;
import kd.bos.context.RequestContext;
import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.db.SqlParameter;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.LinkSetElement;
import kd.bos.entity.LinkSetItemElement;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.botp.runtime.TableDefine;
import kd.bos.entity.datamodel.IRefrencedataProvider;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.botp.ConvertServiceHelper;
import kd.bos.util.StringUtils;
import kd.tmc.cdm.common.constant.BFRow;
import kd.tmc.cdm.common.constant.DBRouteConst;

/**
 * Holds no instance state; every method is static and the only shared field is the logger.
 */
public class BotpHelper {
   /**
    * Written to only when pushBySpecifiedEntry gets a failed conversion result.
    */
   private static final Log logger = LogFactory.getLog(BotpHelper.class);

    /**
     * The sEntityName argument is ignored; the source entity number is taken from the runtime type
     * of dataEntity by the two-argument overload.
     */
    @Deprecated
    public static DynamicObject[] push(String sEntityName, String tEntityName, DynamicObject dataEntity) {

        return push(dataEntity, tEntityName);
    }

    /**
     * Pushes one source bill with the first enabled rule for its source and target pair, and
     * returns the loaded target objects with billno set; this method makes no save call itself.
     */
    public static DynamicObject[] push(DynamicObject dataEntity, String tEntityName) {
        // Because the source entity number is read from the object's runtime type, the rule lookup
        // always matches the actual type of the bill passed in.
        String sEntityName = dataEntity.getDataEntityType().getName();

        // 1.获取转换规则
        String ruleId = getDefaultBotpRule(sEntityName, tEntityName);
        // Only the header primary key is selected, with no entry key, so the whole bill is pushed
        // rather than chosen entry rows.
        List<ListSelectedRow> selectedRows = new ArrayList<>();
        ListSelectedRow listSelectedRow = new ListSelectedRow();
        listSelectedRow.setPrimaryKeyValue(dataEntity.getPkValue());
        selectedRows.add(listSelectedRow);
        // 2.调用下推接口生产目标单数据包
        PushArgs pushArgs = new PushArgs();
        pushArgs.setSourceEntityNumber(sEntityName);
        pushArgs.setTargetEntityNumber(tEntityName);
        pushArgs.setRuleId(ruleId);
        pushArgs.setSelectedRows(selectedRows);
        ConvertOperationResult pushResult = ConvertServiceHelper.push(pushArgs);
        // 3.转换目标对象
        IRefrencedataProvider refDataProvider = new IRefrencedataProvider() {

            // Called by loadTargetDataObjects so that reference properties on the produced target
            // objects are loaded instead of holding only their keys.
            public void fillReferenceData(Object[] objs, IDataEntityType dType) {
                // 加载业务对象下的引用属性
                BusinessDataServiceHelper.loadRefence(objs, dType);
            }
        };
        // Target metadata tells loadTargetDataObjects which entity type to build the result
        // objects as.
        MainEntityType mainType = MetadataServiceHelper.getDataEntityType(tEntityName);
        List<DynamicObject> dynamicResults = pushResult.loadTargetDataObjects(refDataProvider, mainType);
        DynamicObject[] dataEntities = new DynamicObject[dynamicResults.size()];
        // When ServiceFactory returns no code-rule service, an implementation is created by class
        // name through TypesContainer, so numbering still runs.
        ICodeRuleService codeRuleService = ServiceFactory.getService(ICodeRuleService.class);
        if (codeRuleService == null) {
            codeRuleService = (ICodeRuleService) TypesContainer
                    .createInstance("kd.bos.coderule.service.CodeRuleServiceImp");
        }
        // Created once per call and used only by the fallback numbering branch below.
        SecureRandom random = new SecureRandom();
        for (int i = 0; i < dynamicResults.size(); i++) {
            dataEntities[i] = dynamicResults.get(i);
            // 如果没有该单据的编码，抛异常提示
            String number = codeRuleService.getNumber(tEntityName, dynamicResults.get(i),
                    dynamicResults.get(i).getString("org.id"));
            // An empty number means the code-rule service produced nothing for this target entity
            // and the object's org. Outside the dev environment the whole call fails with a
            // KDBizException under error code billNo, and no target is returned.
            if (StringUtils.isEmpty(number)) {// 如果没有编码规则，则报错
                if (!isDevEnv()) {// 开发环境不报错
                    ErrorCode ec = new ErrorCode("billNo",
                            ResManager.loadKDString("下游单据没有编码规则不能生成！", "BotpHelper_1", "tmc-cdm-common"));
                    throw new KDBizException(ec);
                } else {// 日期后跟一个随机数
                    // The fallback is the current date as yyyy-MM-dd followed by an unpadded
                    // random integer from 0 to 999999, so its length varies; a draw of 42 appends
                    // just "42".
                    SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
                    number = simpleDateFormat.format(new Date());
                    number += String.valueOf(random.nextInt(1000000));
                }
            }
            // Overwrites whatever billno the conversion produced, so every returned target carries
            // the number chosen here.
            dataEntities[i].set("billno", number);
        }
        return dataEntities;
    }

    /**
     * Same flow as the two-argument push, except each entry of customParam is added to the push
     * arguments as a custom parameter before conversion; a null map adds none.
     */
    public static DynamicObject[] push(DynamicObject dataEntity, String tEntityName, Map<String, String> customParam) {
        String sEntityName = dataEntity.getDataEntityType().getName();

        // 1.获取转换规则
        String ruleId = getDefaultBotpRule(sEntityName, tEntityName);
        List<ListSelectedRow> selectedRows = new ArrayList<>();
        ListSelectedRow listSelectedRow = new ListSelectedRow();
        listSelectedRow.setPrimaryKeyValue(dataEntity.getPkValue());
        selectedRows.add(listSelectedRow);
        // 2.调用下推接口生产目标单数据包
        PushArgs pushArgs = new PushArgs();
        pushArgs.setSourceEntityNumber(sEntityName);
        pushArgs.setTargetEntityNumber(tEntityName);
        pushArgs.setRuleId(ruleId);
        pushArgs.setSelectedRows(selectedRows);
        // Keys and values are passed through as they are; a later duplicate key is simply added
        // again through addCustomParam.
        if (customParam != null) {
            customParam.entrySet().stream().forEach(item -> {
                pushArgs.addCustomParam(item.getKey(), item.getValue());
            });
        }
        ConvertOperationResult pushResult = ConvertServiceHelper.push(pushArgs);
        // 3.转换目标对象
        IRefrencedataProvider refDataProvider = new IRefrencedataProvider() {

            public void fillReferenceData(Object[] objs, IDataEntityType dType) {
                // 加载业务对象下的引用属性
                BusinessDataServiceHelper.loadRefence(objs, dType);
            }
        };
        MainEntityType mainType = MetadataServiceHelper.getDataEntityType(tEntityName);
        List<DynamicObject> dynamicResults = pushResult.loadTargetDataObjects(refDataProvider, mainType);
        DynamicObject[] dataEntities = new DynamicObject[dynamicResults.size()];
        ICodeRuleService codeRuleService = ServiceFactory.getService(ICodeRuleService.class);
        if (codeRuleService == null) {
            codeRuleService = (ICodeRuleService) TypesContainer
                    .createInstance("kd.bos.coderule.service.CodeRuleServiceImp");
        }
        SecureRandom random = new SecureRandom();
        for (int i = 0; i < dynamicResults.size(); i++) {
            dataEntities[i] = dynamicResults.get(i);
            // 如果没有该单据的编码，抛异常提示
            String number = codeRuleService.getNumber(tEntityName, dynamicResults.get(i),
                    dynamicResults.get(i).getString("org.id"));
            if (StringUtils.isEmpty(number)) {// 如果没有编码规则，则报错
                if (!isDevEnv()) {// 开发环境不报错
                    ErrorCode ec = new ErrorCode("billNo",
                            ResManager.loadKDString("下游单据没有编码规则不能生成！", "BotpHelper_1", "tmc-cdm-common"));
                    throw new KDBizException(ec);
                } else {// 日期后跟一个随机数
                    SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
                    number = simpleDateFormat.format(new Date());
                    number += String.valueOf(random.nextInt(1000000));
                }
            }
            dataEntities[i].set("billno", number);
        }
        return dataEntities;
    }

    /**
     * Pushes with a caller-chosen rule. getBotpRule only confirms that a botp_crlist row with this
     * id exists; its return value is discarded. It does not check that the rule is enabled or that
     * it joins these two entities, and an unknown id throws KDException before any push.
     */
    public static DynamicObject[] pushByRule(DynamicObject dataEntity, String tEntityName, String ruleId) {
        // 校验转换规则是否存在
        getBotpRule(ruleId);
        String sEntityName = dataEntity.getDataEntityType().getName();
        List<ListSelectedRow> selectedRows = new ArrayList<>();
        ListSelectedRow listSelectedRow = new ListSelectedRow();
        listSelectedRow.setPrimaryKeyValue(dataEntity.getPkValue());
        selectedRows.add(listSelectedRow);
        // 2.调用下推接口生产目标单数据包
        PushArgs pushArgs = new PushArgs();
        pushArgs.setSourceEntityNumber(sEntityName);
        pushArgs.setTargetEntityNumber(tEntityName);
        pushArgs.setRuleId(ruleId);
        pushArgs.setSelectedRows(selectedRows);
        // From here on the flow and the bill-number handling match the default-rule push.
        ConvertOperationResult pushResult = ConvertServiceHelper.push(pushArgs);
        // 3.转换目标对象
        IRefrencedataProvider refDataProvider = new IRefrencedataProvider() {

            public void fillReferenceData(Object[] objs, IDataEntityType dType) {
                // 加载业务对象下的引用属性
                BusinessDataServiceHelper.loadRefence(objs, dType);
            }
        };
        MainEntityType mainType = MetadataServiceHelper.getDataEntityType(tEntityName);
        List<DynamicObject> dynamicResults = pushResult.loadTargetDataObjects(refDataProvider, mainType);
        DynamicObject[] dataEntities = new DynamicObject[dynamicResults.size()];
        ICodeRuleService codeRuleService = ServiceFactory.getService(ICodeRuleService.class);
        if (codeRuleService == null) {
            codeRuleService = (ICodeRuleService) TypesContainer
                    .createInstance("kd.bos.coderule.service.CodeRuleServiceImp");
        }
        SecureRandom random = new SecureRandom();
        for (int i = 0; i < dynamicResults.size(); i++) {
            dataEntities[i] = dynamicResults.get(i);
            // 如果没有该单据的编码，抛异常提示
            String number = codeRuleService.getNumber(tEntityName, dynamicResults.get(i),
                    dynamicResults.get(i).getString("org.id"));
            if (StringUtils.isEmpty(number)) {// 如果没有编码规则，则报错
                if (!isDevEnv()) {// 开发环境不报错
                    ErrorCode ec = new ErrorCode("billNo",
                            ResManager.loadKDString("下游单据没有编码规则不能生成！", "BotpHelper_1", "tmc-cdm-common"));
                    throw new KDBizException(ec);
                } else {// 日期后跟一个随机数
                    SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
                    number = simpleDateFormat.format(new Date());
                    number += String.valueOf(random.nextInt(1000000));
                }
            }
            dataEntities[i].set("billno", number);
        }
        return dataEntities;
    }

    /**
     * Filters botp_crlist on source entity number, target entity number and enabled equal to "1".
     * When several rules match, the first loaded row wins; no ordering is given, so the order of
     * the load decides which rule that is. When none match, a KDException with code getBotp is
     * thrown.
     */
    private static String getDefaultBotpRule(String sEntityName, String tEntityName) {
        // 获取默认转单规则
        QFilter[] filter = new QFilter[3];
        filter[0] = new QFilter("sourceentitynumber", "=", sEntityName);
        filter[1] = new QFilter("targetentitynumber", "=", tEntityName);
        filter[2] = new QFilter("enabled", "=", "1");
        DynamicObject[] rules = BusinessDataServiceHelper.load("botp_crlist", "id", filter);
        if (rules.length < 1) {
            ErrorCode ec = new ErrorCode("getBotp",
                    ResManager.loadKDString("没有符合条件的转换规则！", "BotpHelper_2", "tmc-cdm-common"));
            throw new KDException(ec);
        }
        return rules[0].getString("id");
    }
    
    /**
     * Loads only the id field of the rule with this id and throws the same getBotp KDException
     * when no row exists.
     */
    private static String getBotpRule(String ruleId) {
        // 获取转单规则
        QFilter[] filter = new QFilter[1];
        filter[0] = new QFilter("id", "=", ruleId);
        DynamicObject[] rules = BusinessDataServiceHelper.load("botp_crlist", "id", filter);
        if (rules.length < 1) {
            ErrorCode ec = new ErrorCode("getBotp",
                    ResManager.loadKDString("没有符合条件的转换规则！", "BotpHelper_2", "tmc-cdm-common"));
            throw new KDException(ec);
        }
        return rules[0].getString("id");
    }

	/**
	 * Returns one BFRow per tracker row, read on the basedata route. The query has no table-id
	 * filter, so rows for any entity whose bill id equals id are included; callers such as
	 * getLinkedBillIds narrow them by table id.
	 */
	public static List<BFRow> getLinkedBill(Long id, boolean isLinkUp) {
		String sql = null;
		List<SqlParameter> params = new ArrayList<>();
		// Going up matches the given id as the target bill and returns its sources; going down
		// matches it as the source bill.
		if (isLinkUp) {
			sql = "select FID,FSTABLEID,FSBILLID,FTTABLEID,FTBILLID from T_BOTP_BillTracker  WHERE FTBILLID= ?";
			params.add(new SqlParameter(":FTBILLID", Types.BIGINT, id));
		} else {
			sql = "select FID,FSTABLEID,FSBILLID,FTTABLEID,FTBILLID from T_BOTP_BillTracker  WHERE FSBILLID= ?";
			params.add(new SqlParameter(":FSBILLID", Types.BIGINT, id));
		}

		// Maps each result row into a BFRow. An empty result gives an empty list, never null.
		ResultSetHandler<List<BFRow>> action = new ResultSetHandler<List<BFRow>>() {
			@Override
			public List<BFRow> handle(ResultSet rs) throws Exception {
				List<BFRow> rowIds = new ArrayList<>(10);
				while (rs.next()) {
					// JDBC getLong yields 0 for SQL NULL, so null columns arrive as 0 rather than
					// null.
					Long id = rs.getLong("FID");
					Long sTableId = rs.getLong("FSTABLEID");
					Long sBillId = rs.getLong("FSBILLID");
					Long tTableId = rs.getLong("FTTABLEID");
					Long tBillId = rs.getLong("FTBILLID");
					// The BFRow constructor takes (id, source bill, source table, target table,
					// target bill), which is not the column order of the select.
					BFRow rowId = new BFRow(id, sBillId, sTableId, tTableId, tBillId);
					rowIds.add(rowId);
				}
				return rowIds;
			}
		};

		return DB.query(DBRoute.basedata, sql, params.toArray(new SqlParameter[params.size()]), action);
	}
	
	/**
	 * Returns the bill ids on the other side of the link that belong to entityName. A null or zero
	 * id, a null or empty entityName, or no tracker rows all return an empty list before any
	 * metadata lookup.
	 */
	public static List<Long> getLinkedBillIds(Long id, boolean isLinkUp,String entityName) {
		List<Long> billIds=new ArrayList<>(0);
		if(id==null||id.longValue()==0) {
			return billIds;
		}
		if(entityName==null||entityName.length()<1) {
			return billIds;
		}
		List<BFRow> rowIds=getLinkedBill(id,isLinkUp);
		if(rowIds==null||rowIds.size()<1) {
			return billIds;
		}
		// An entity key unknown to T_META_EntityInfo makes this lookup throw NullPointerException.
		Long entityTableId=getTableIdByEntityKey(entityName);
		// Keeps a row only when the table id on the opposite side equals the entity's table id.
		// For example, with isLinkUp true and rows (source table 7, source bill 5) and (source
		// table 9, source bill 6), an entity whose table id is 7 yields [5].
		rowIds
		.stream()
		.filter(item->entityTableId.compareTo(isLinkUp?item.getsTableId():item.gettTableId())==0)
		.forEach(item->{
			// Going up collects source bill ids, going down collects target bill ids; duplicates
			// are kept in tracker order.
			billIds.add(isLinkUp?item.getsBillid():item.getTbillId());
		});
		return billIds;
	}
	
	/**
	 * Looks up the entity key on the meta route and reads only the first matching row. FId is
	 * stored as the entity number on the TableDefine, but only the table id is returned.
	 */
	public static Long getTableIdByEntityKey(String entityName) {
		SqlParameter[] parameters = new SqlParameter[1];
		StringBuilder sBuilder = new StringBuilder();
		sBuilder.append("SELECT FId, FEntityKey, FTableId ");
		sBuilder.append("FROM T_META_EntityInfo ");
		sBuilder.append("WHERE FEntityKey = ? ");
		parameters[0] = new SqlParameter(":FEntityKey", Types.VARCHAR, entityName);

		ResultSetHandler<TableDefine> action = new ResultSetHandler<TableDefine>() {
			@Override
			public TableDefine handle(ResultSet rs) throws Exception {
				TableDefine tableDefine = null;
				if (rs.next()) {
					tableDefine = new TableDefine();
					tableDefine.setEntityNumber(rs.getString("FId"));
					tableDefine.setEntityKey(entityName);
					tableDefine.setTableId(rs.getLong("FTableId"));
				}
				return tableDefine;
			}

		};
		TableDefine tableDefine = DB.query(DBRoute.meta, sBuilder.toString(), parameters, action);
		// When no row matched, tableDefine is null and this call throws NullPointerException.
		return tableDefine.getTableId();
	}

	/**
	 * Links many source bills to one target bill. Each source pk gets its own BFRow with a fresh
	 * global id. Both table ids are looked up once, before the loop. An empty collection still
	 * reaches saveRelation with an empty row list.
	 */
	public static void saveRelation(String sourceEntityKey, Collection<Long> sourcePks, String targetEntityKey,
			Long targetPk) {
		Long sourceTableId = getTableIdByEntityKey(sourceEntityKey);
		Long targetTableId = getTableIdByEntityKey(targetEntityKey);
		List<BFRow> rows = new ArrayList<>(sourcePks.size());
		for (Long sourcePk : sourcePks) {
			long pk = DBServiceHelper.genGlobalLongId();
			BFRow row = new BFRow(pk, sourcePk, sourceTableId, targetTableId, targetPk);
			rows.add(row);
		}
		saveRelation(rows,targetEntityKey);
	}

	/**
	 * Links one source bill to many target bills, one BFRow per target pk, each with a fresh
	 * global id.
	 */
	public static void saveRelation(String sourceEntityKey, Long sourcePk, String targetEntityKey,
			Collection<Long> targetPks) {
		Long sourceTableId = getTableIdByEntityKey(sourceEntityKey);
		Long targetTableId = getTableIdByEntityKey(targetEntityKey);
		List<BFRow> rows = new ArrayList<>(targetPks.size());
		for (Long targetPk : targetPks) {
			long pk = DBServiceHelper.genGlobalLongId();
			BFRow row = new BFRow(pk, sourcePk, sourceTableId, targetTableId, targetPk);
			rows.add(row);
		}
		saveRelation(rows,targetEntityKey);
	}
	/**
	 * Same as the previous overload, but the business links go to dbRoute; the system links still
	 * go to the basedata route.
	 */
	public static void saveRelation(DBRoute dbRoute,String sourceEntityKey, Long sourcePk, String targetEntityKey,
			Collection<Long> targetPks) {
		Long sourceTableId = getTableIdByEntityKey(sourceEntityKey);
		Long targetTableId = getTableIdByEntityKey(targetEntityKey);
		List<BFRow> rows = new ArrayList<>(targetPks.size());
		for (Long targetPk : targetPks) {
			long pk = DBServiceHelper.genGlobalLongId();
			BFRow row = new BFRow(pk, sourcePk, sourceTableId, targetTableId, targetPk);
			rows.add(row);
		}
		saveRelation(dbRoute,rows,targetEntityKey);
	}   

    /**
     * 生单关系保存
     *
     * @param rows           单据行集合
     * @param targetEntityKey 目标单据标识
     */
    @SuppressWarnings("deprecation")
    public static void saveRelation(List<BFRow> rows, String targetEntityKey) {
    	
        // The target entity's link set supplies the tracker table (tc) and the lk table. Business
        // links are written first, on the TMC route, in whatever transaction the caller holds. The
        // system links are then written in a new transaction opened by TX.requiresNew, separate
        // from the business writes.
        LinkSetElement linkSet = EntityMetadataCache.getLinkSet(targetEntityKey);
        String tc = linkSet.getTrackerTable();
        String lk = null;
        List<LinkSetItemElement> items = linkSet.getItems();
        if (items != null && items.size() > 0) {
            // Only the first link-set item's table is used, even when the link set defines
            // several.
            lk = items.get(0).getTableName();
            // 1.保存业务关系,按分库一起保存
            saveBizRelation(rows, tc, lk);
            // 2.保存系统关系
            try (TXHandle h = TX.requiresNew()) {
                saveSysRelation(rows);
            }
        } else {
            // A link set with no items fails with CAS_BOTP_ERROR naming the target entity key,
            // before any row is written.
            throw new KDException(new ErrorCode("CAS_BOTP_ERROR", String.format(
                    ResManager.loadKDString("%s没有定义lk表，请在设计页面配置！", "BotpHelper_0", "tmc-cdm-common"), targetEntityKey)));
        }
    }
    /**
     * Same as the previous overload, except that the business links are written through the given
     * route instead of the TMC route.
     */
    public static void saveRelation(DBRoute dbRoute, List<BFRow> rows, String targetEntityKey) {
        LinkSetElement linkSet = EntityMetadataCache.getLinkSet(targetEntityKey);
        String tc = linkSet.getTrackerTable();
        String lk = null;
        List<LinkSetItemElement> items = linkSet.getItems();
        if (items != null && items.size() > 0) {
            lk = items.get(0).getTableName();
            // 1.通过指定路由保存业务关系
            saveBizRelation(dbRoute, rows, tc, lk);
            // 2.保存系统关系
            try (TXHandle h = TX.requiresNew()) {
                saveSysRelation(rows);
            }
        } else {
            throw new KDException(new ErrorCode("CAS_BOTP_ERROR", String.format(
                    ResManager.loadKDString("%s没有定义lk表，请在设计页面配置！", "BotpHelper_0", "tmc-cdm-common"), targetEntityKey)));
        }
    }

    /**
     * Writes one T_BOTP_BillTracker row per BFRow on the basedata route. The BFRow id becomes FID,
     * so the global ids generated by the saveRelation overloads are the tracker keys that
     * getLinkedBill later returns as id.
     */
    private static void saveSysRelation(List<BFRow> rows) {
        List<Object[]> batchParameters = new ArrayList<>(rows.size());
        List<SqlParameter> params = new ArrayList<>(10);
        for (BFRow row : rows) {
            // The same list is reused for every row. Clearing it does not affect earlier batch
            // entries, because toArray copied them into new arrays.
            params.clear();
            params.add(new SqlParameter(":FID", Types.BIGINT, row.getId()));
            params.add(new SqlParameter(":FSTABLEID", Types.BIGINT, row.getsTableId()));
            params.add(new SqlParameter(":FSBILLID", Types.BIGINT, row.getsBillid()));
            params.add(new SqlParameter(":FTTABLEID", Types.BIGINT, row.gettTableId()));
            params.add(new SqlParameter(":FTBILLID", Types.BIGINT, row.getTbillId()));
            // FCREATETIME is bound as Types.DATE from the current time of each row.
            params.add(new SqlParameter(":FCREATETIME", Types.DATE, new Date()));
            batchParameters.add(params.toArray(new SqlParameter[params.size()]));
        }
        String sql = "INSERT INTO T_BOTP_BillTracker (FID, FSTABLEID, FSBILLID, FTTABLEID, FTBILLID, FCREATETIME) VALUES (?, ?, ?, ?, ?, ?)";
        DB.executeBatch(DBRoute.basedata, sql, batchParameters);
    }

    /**
     * For each row, builds three batch entries: a tc insert, a delete of existing lk rows for the
     * target bill, and an lk insert. It then runs all tc inserts, then all deletes, then all lk
     * inserts on the TMC route.
     */
    private static void saveBizRelation(List<BFRow> rows, String tc, String lk) {
        List<Object[]> tcBatchParameters = new ArrayList<>(rows.size());
        List<Object[]> lkBatchParameters = new ArrayList<>(rows.size());
        List<Object[]> deleteBatchParameters = new ArrayList<>(rows.size());
        List<SqlParameter> params_tc = new ArrayList<>(10), params_lk = new ArrayList<>(10);
        for (BFRow row : rows) {
            params_tc.clear();
            params_lk.clear();
            // The tc row gets its own global id, independent of the BFRow id used in the system
            // tracker.
            Long id_tc = DBServiceHelper.genGlobalLongId();
            /**
             * 获取目标关系值
             */
            Long FTBillId = row.getTbillId();
            Long FTTableId = row.gettTableId();
            // Links are kept at bill level, so the target row id is the target bill id, and
            // likewise the source row id is the source bill id.
            Long FTId = row.getTbillId();
            /**
             * 获取来源关系值
             */
            Long FSBillId = row.getsBillid();
            Long FSTableId = row.getsTableId();
            Long FSId = row.getsBillid();
            params_tc.add(new SqlParameter(":FID", Types.BIGINT, id_tc));
            params_tc.add(new SqlParameter(":FTBillId", Types.BIGINT, FTBillId));
            params_tc.add(new SqlParameter(":FTTableId", Types.BIGINT, FTTableId));
            params_tc.add(new SqlParameter(":FTId", Types.BIGINT, FTId));
            params_tc.add(new SqlParameter(":FSBillId", Types.BIGINT, FSBillId));
            params_tc.add(new SqlParameter(":FSTableId", Types.BIGINT, FSTableId));
            params_tc.add(new SqlParameter(":FSId", Types.BIGINT, FSId));
            tcBatchParameters.add(params_tc.toArray(new SqlParameter[params_tc.size()]));

            /**
             * 已经构造目标表的关联字段， (id1, l, 1, targetEntityId, targetBillId,targetFid)
             * 构造来源关联字段（便于关联）(id1, l, 1, sourceEntityId,sourceId,sourceFid)
             */
            Long id_lk = DBServiceHelper.genGlobalLongId();
            // The lk row is keyed by the target bill id, the same value the delete batch matches
            // on.
            params_lk.add(new SqlParameter(":FId", Types.BIGINT, FTId));
            params_lk.add(new SqlParameter(":FPKId", Types.BIGINT, id_lk));
            // FSeq is always 1, whatever the number of rows written for the same target.
            params_lk.add(new SqlParameter(":FSeq", Types.INTEGER, 1));
            params_lk.add(new SqlParameter(":FSTableId", Types.BIGINT, FSTableId));
            params_lk.add(new SqlParameter(":FSBillId", Types.BIGINT, FSBillId));
            // The source row id column gets the source bill id, matching the bill-level linking
            // above.
            params_lk.add(new SqlParameter(":FSId", Types.BIGINT, FSBillId));
            lkBatchParameters.add(params_lk.toArray(new SqlParameter[params_lk.size()]));
            // Running every delete before any lk insert keeps many-to-one links intact. Sources 5
            // and 6 pushed to target 100 first delete FId=100 twice, then insert two lk rows with
            // FId=100; interleaving would leave only the last one.
            deleteBatchParameters.add(new SqlParameter[] { new SqlParameter(":FId", Types.BIGINT, FTId) });
        }
        // Table names come from link-set metadata and are joined into the SQL text; only the
        // values are bound as parameters.
        String insert_tc = "INSERT INTO " + tc
                + " (FID, FTBillId, FTTableId,FTId,FSBillId,FSTableId,FSId) VALUES (?, ?,?,?, ?,?,?)";
        DB.executeBatch(DBRouteConst.TMC, insert_tc, tcBatchParameters);
        // Clears existing lk rows of each target bill, so the lk table holds only the sources
        // passed in this call for that target.
        String delete_lk = "delete from  " + lk + " where  FId= ?";
        DB.executeBatch(DBRouteConst.TMC, delete_lk, deleteBatchParameters);
        String insert_lk = "INSERT INTO " + lk
                + " (FId, FPKId, FSeq,FSTableId,FSBillId,FSId) VALUES (?, ?,?,?, ?,?)";
        DB.executeBatch(DBRouteConst.TMC, insert_lk, lkBatchParameters);

    }
    
    /**
     * Same sequence as the TMC overload: tc inserts, then deletes, then lk inserts, all executed
     * through dbRoute.
     */
    private static void saveBizRelation(DBRoute dbRoute,List<BFRow> rows, String tc, String lk) {
        List<Object[]> tcBatchParameters = new ArrayList<>(rows.size());
        List<Object[]> lkBatchParameters = new ArrayList<>(rows.size());
        List<Object[]> deleteBatchParameters = new ArrayList<>(rows.size());
        List<SqlParameter> params_tc = new ArrayList<>(10), params_lk = new ArrayList<>(10);
        for (BFRow row : rows) {
            params_tc.clear();
            params_lk.clear();
            Long id_tc = DBServiceHelper.genGlobalLongId();
            /**
             * 获取目标关系值
             */
            Long FTBillId = row.getTbillId();
            Long FTTableId = row.gettTableId();
            Long FTId = row.getTbillId();
            /**
             * 获取来源关系值
             */
            Long FSBillId = row.getsBillid();
            Long FSTableId = row.getsTableId();
            Long FSId = row.getsBillid();
            params_tc.add(new SqlParameter(":FID", Types.BIGINT, id_tc));
            params_tc.add(new SqlParameter(":FTBillId", Types.BIGINT, FTBillId));
            params_tc.add(new SqlParameter(":FTTableId", Types.BIGINT, FTTableId));
            params_tc.add(new SqlParameter(":FTId", Types.BIGINT, FTId));
            params_tc.add(new SqlParameter(":FSBillId", Types.BIGINT, FSBillId));
            params_tc.add(new SqlParameter(":FSTableId", Types.BIGINT, FSTableId));
            params_tc.add(new SqlParameter(":FSId", Types.BIGINT, FSId));
            tcBatchParameters.add(params_tc.toArray(new SqlParameter[params_tc.size()]));

            /**
             * 已经构造目标表的关联字段， (id1, l, 1, targetEntityId, targetBillId,targetFid)
             * 构造来源关联字段（便于关联）(id1, l, 1, sourceEntityId,sourceId,sourceFid)
             */
            Long id_lk = DBServiceHelper.genGlobalLongId();
            params_lk.add(new SqlParameter(":FId", Types.BIGINT, FTId));
            params_lk.add(new SqlParameter(":FPKId", Types.BIGINT, id_lk));
            params_lk.add(new SqlParameter(":FSeq", Types.INTEGER, 1));
            params_lk.add(new SqlParameter(":FSTableId", Types.BIGINT, FSTableId));
            params_lk.add(new SqlParameter(":FSBillId", Types.BIGINT, FSBillId));
            params_lk.add(new SqlParameter(":FSId", Types.BIGINT, FSBillId));
            lkBatchParameters.add(params_lk.toArray(new SqlParameter[params_lk.size()]));
            deleteBatchParameters.add(new SqlParameter[] { new SqlParameter(":FId", Types.BIGINT, FTId) });
        }
        String insert_tc = "INSERT INTO " + tc
                + " (FID, FTBillId, FTTableId,FTId,FSBillId,FSTableId,FSId) VALUES (?, ?,?,?, ?,?,?)";
        DB.executeBatch(dbRoute, insert_tc, tcBatchParameters);
        String delete_lk = "delete from  " + lk + " where  FId= ?";
        DB.executeBatch(dbRoute, delete_lk, deleteBatchParameters);
        String insert_lk = "INSERT INTO " + lk
                + " (FId, FPKId, FSeq,FSTableId,FSBillId,FSId) VALUES (?, ?,?,?, ?,?)";
        DB.executeBatch(dbRoute, insert_lk, lkBatchParameters);

    }

    
    /**
     * True when the request's tenant id is one of two fixed values or the user name equals a fixed
     * value. It only decides whether a missing bill number throws or gets the date-and-random
     * fallback.
     */
    private static boolean isDevEnv() {
        String tenantId = RequestContext.get().getTenantId();
        String userName = RequestContext.get().getUserName();
        if ("devbiz".equals(tenantId) || "dev1211".equals(tenantId) || "IERP".equals(userName)) {
            return true;
        } else {
            return false;
        }
    }
    
    
    /**
     * 通过某个行分录生单
     * @param srcBills  来源单据集合（只需要传入满足条件的来源单）
     * @param entryPropName  来源单分录属性
     * @param entryIdSet    要下推的来源单分录行id
     * @param targetEntity  目标单标识
     * @return 目标单数据包
     */
    public static DynamicObject[] pushBySpecifiedEntry(DynamicObject[] srcBills,String entryPropName,Set<Long> entryIdSet,String targetEntity) {
    	// srcBills must be non-empty and share one entity type, since the source entity number is
    	// read from the first element; an empty array throws ArrayIndexOutOfBoundsException.
    	PushArgs pushArgs = new PushArgs();
    	String srcEntityName=srcBills[0].getDataEntityType().getName();
    	pushArgs.setSourceEntityNumber(srcEntityName);//来源单
    	pushArgs.setTargetEntityNumber(targetEntity);//目标单
    	pushArgs.setHasRight(true);//不校验目标单权限
    	pushArgs.setAppId("");
    	pushArgs.setDefOrgId(0L);
    	// Unlike the other push methods, no rule is looked up here; the rule id is left as an
    	// empty string.
    	pushArgs.setRuleId("");//下推规则
    	pushArgs.setBuildConvReport(true);
    	List<ListSelectedRow> selectedRows=new ArrayList<>(10);
    	//收集下推需要的来源对象行对象
    	for (DynamicObject srcBill : srcBills) {
    		// Every entry of every source bill is scanned, so cost grows with total entry count,
    		// not with entryIdSet size.
    		DynamicObjectCollection entries=srcBill.getDynamicObjectCollection(entryPropName);
			for (DynamicObject entry : entries) {
				// Matching relies on the entry pk value being a Long equal to a set member. When
				// nothing matches, the push runs with an empty selection.
				if(entryIdSet.contains(entry.getPkValue())) {
			    	// Each selected entry becomes its own row, holding the bill id plus the entry
			    	// key and entry pk, so only those entry lines are converted.
			    	ListSelectedRow row = new ListSelectedRow(srcBill.getLong("id"));
			    	row.setEntryEntityKey(entryPropName);		
			    	row.setEntryPrimaryKeyValue(entry.getPkValue());
			    	selectedRows.add(row);
				}
			}
    	}
    	pushArgs.setSelectedRows(selectedRows);
    	ConvertOperationResult pushResult=ConvertServiceHelper.push(pushArgs);
    	// A failed conversion is logged and rethrown as KDException with an empty error code and
    	// the service's message; no partial targets are returned.
    	if (!pushResult.isSuccess()) {
			String errMessage = pushResult.getMessage();
			logger.error("push pushresult error:" + errMessage);
			ErrorCode ec = new ErrorCode("", errMessage);
			throw new KDException(ec);
		}
    	// Metadata comes from EntityMetadataCache, and references are filled through
    	// BusinessDataReader rather than BusinessDataServiceHelper.
    	MainEntityType targetMainType = EntityMetadataCache.getDataEntityType(targetEntity);
		List<DynamicObject> targetBillObjs = pushResult.loadTargetDataObjects(new IRefrencedataProvider() {
			public void fillReferenceData(Object[] objs, IDataEntityType dType) {
				BusinessDataReader.loadRefence(objs, dType);
			}
		}, targetMainType);
		// The targets are returned as loaded, without assigning billno through the code-rule
		// service.
		return targetBillObjs.toArray(new DynamicObject[0]);
    }
}
