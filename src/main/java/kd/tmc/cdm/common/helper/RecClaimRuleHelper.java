/*
 * Finds the notice-rule entry that applies to a receivable bill, either for one bill or for a
 * batch grouped by company. A rule header is picked first by its enabled flag, an optional
 * handling scheme and the bill's company. When no rule names the company, rules whose org is null
 * are used instead. The bills are then queried with only the fields that the rule entries' filters
 * reference, and each queried field's property is stored in a map that formula evaluation reads
 * values through. Each entry's filter is built into a formula and run against a bill; an entry
 * with an empty filter matches every bill. The batch path needs getMatchingRuleBatch first, and
 * its result is then passed to isMatchRuleBatch.
 */
package kd.tmc.cdm.common.helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.CRCondition;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.entity.property.BasedataProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.builder.FormulaGetHandle;
import kd.tmc.fbp.common.builder.ISingleTaskContext;
import kd.tmc.fbp.common.builder.SingleTaskContext;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * Holds no instance state; the logger is its only field.
 */
public class RecClaimRuleHelper {
	private static final Log LOGGER = LogFactory.getLog(RecClaimRuleHelper.class);

	/**
	 * Returns the first entry of the chosen rule whose filter accepts the bill with this id. It
	 * returns null when the bill, a rule, the queried row or a matching entry is missing. The bill
	 * is first loaded with only id and company to pick a rule, and then queried again with that
	 * rule's filter fields. The rule is picked a second time from the queried row, and the entries
	 * tested come from that second pick.
	 */
	public static DynamicObject getClaimInfoByMatchRule(Long sourcebillid, String handleScheme) {
		// getBankDetailDy fills this map before isMatchRule reads it, so the query must run before
		// any evaluation.
		Map<String, DynamicProperty> fldProperties = new HashMap<String, DynamicProperty>();
		QFilter filter = new QFilter("id", "=", sourcebillid);
		DynamicObject matchingRule = null;
		DynamicObject[] cdmRecBill = BusinessDataServiceHelper.load("cdm_receivablebill","id,company", new QFilter[] { filter });
		// If no bill has this id, matchingRule stays null, getBankDetailDy returns null, and the
		// empty check below returns null.
		if (!CasHelper.isEmpty(cdmRecBill)) {
			matchingRule = getMatchingRule(cdmRecBill[0], handleScheme);
			if (matchingRule == null) {
				LOGGER.info("matchingRule is null");
				return null;
			}
		}
		// The same id filter is reused, so the query returns at most this one bill.
		DynamicObjectCollection detailAllDys = getBankDetailDy(matchingRule, fldProperties, new QFilter[] { filter });
		if (EmptyUtil.isEmpty(detailAllDys)) {
			return null;
		}
		DynamicObject rule = getMatchingRule(detailAllDys.get(0),handleScheme);
		if (rule == null || CasHelper.isEmpty(rule)) {
			return null;
		}
		DynamicObjectCollection entryentity = rule.getDynamicObjectCollection("rule_entity");
		List<DynamicObject> entryEntity = new ArrayList<>(entryentity);
		// With an empty scheme this step is skipped and entries of every scheme are tried.
		if(StringUtils.isNotEmpty(handleScheme)) {
			entryEntity = entryEntity.stream().filter(o -> handleScheme.equals(o.getString("e_handlescheme"))).collect(Collectors.toList());
		}
		if (EmptyUtil.isEmpty(entryEntity)) {
			return null;
		}
		// Entries are tried in stored order and the first match wins; later entries are not
		// evaluated.
		for (DynamicObject entryrule : entryEntity) {
			if (isMatchRule(entryrule, detailAllDys.get(0), fldProperties)) {
				return entryrule;
			}
		}
		return null;
	}

	/**
	 * Queries cdm_receivablebill with the given filters. It selects only field paths that both
	 * come from the entity metadata and appear in the rule's filter rows or as id or company.id.
	 * It then records each selected path's property from the result row type in fldProperties.
	 * Returns null when no rule is given.
	 */
	private static DynamicObjectCollection getBankDetailDy(DynamicObject matchingRule, Map<String, DynamicProperty> fldProperties, QFilter[] filters) {
		if (null == matchingRule) {
			return null;
		}
		DynamicObjectCollection entryentity = matchingRule.getDynamicObjectCollection("rule_entity");
		// Collects every field name referenced by any entry filter; id and company.id are added so
		// they survive the intersection below whenever the metadata walk produces them.
		Set<String> ruleFieldSet = new HashSet<>(8);
		ruleFieldSet.add("company.id");
		ruleFieldSet.add("id");
		if (!EmptyUtil.isEmpty(entryentity)) {
			for (int i = 0; i < entryentity.size(); i++) {
				DynamicObject entryrule = entryentity.get(i);
				// An entry with an empty filter adds no fields here, and isMatchRule later treats
				// it as matching every bill.
				String filterStr = entryrule.getString("e_datafilter_TAG");
				if(CasHelper.isEmpty(filterStr)) {
					continue;
				}
				CRCondition filterObj = SerializationUtils.fromJsonString(filterStr, CRCondition.class);
				FilterCondition filterCondition = filterObj.getFilterCondition();
				if(EmptyUtil.isNoEmpty(filterCondition)) {
					List<SimpleFilterRow> filterRows = filterCondition.getFilterRow();
					for(SimpleFilterRow filterRow: filterRows) {
						ruleFieldSet.add(filterRow.getFieldName());
					}
				}

			}
		}

		// Builds every selectable path from metadata. Top-level properties with an alias are taken
		// as they are. For base-data properties, each aliased sub-property is added, and the walk
		// goes one level deeper when a sub-property is itself base data. For example, company with
		// an aliased sub-property id gives company.id. Paths longer than three names are never
		// produced, so a filter field that deep is not selected.
		MainEntityType mainEntityType = MetadataServiceHelper.getDataEntityType("cdm_receivablebill");
		List<String> selProps = new ArrayList<>();
		DataEntityPropertyCollection properties = mainEntityType.getProperties();
		for (IDataEntityProperty property : properties) {
			if (StringUtils.isBlank(property.getAlias())) {
				continue;
			}
			String propName = property.getName();
			// Top-level names containing _id are skipped, so such values are reachable only
			// through a dotted base-data path.
			if(propName.contains("_id")) {
				continue;
			}
			if (property instanceof BasedataProp) {
				BasedataProp bdProp = (BasedataProp)property;// 基础属性
				DataEntityPropertyCollection bdProperties = bdProp.getComplexType().getProperties();
				for (IDataEntityProperty prop : bdProperties) {
					if (StringUtils.isBlank(prop.getAlias())) {
						continue;
					}
					String secPropName = propName + "." + prop.getName();
					if (prop instanceof BasedataProp) {
						BasedataProp tProp = (BasedataProp)prop;// 基础属性
						DataEntityPropertyCollection tProperties = tProp.getComplexType().getProperties();
						for (IDataEntityProperty tp : tProperties) {
							if (StringUtils.isBlank(tp.getAlias())) {
								continue;
							}
							selProps.add(secPropName + "." + tp.getName());
						}
					} else {
						selProps.add(secPropName);
					}
				}
			}else {
				selProps.add(propName);
			}
		}
		// Keeps metadata order and drops filter names that no path matched. If nothing matches,
		// the select string is empty.
		selProps.retainAll(ruleFieldSet);
		String selectString = StringUtils.join(selProps.toArray(new Object[selProps.size()]), ",");
		LOGGER.info("selectString is:" + selectString);
		DynamicObjectCollection rows = null;
		try (DataSet dsn = QueryServiceHelper.queryDataSet(RecClaimRuleHelper.class.getName(), "cdm_receivablebill", selectString,filters, null)){
			// Plain rows carry the dotted paths as property names, which is why getProperty is
			// called below with the full path.
			rows = ORM.create().toPlainDynamicObjectCollection(dsn);
		}
		if (rows != null && rows.size() > 0) {
			// Filled only when at least one row comes back; with no rows, fldProperties is left
			// untouched.
			DynamicObjectType dType = rows.getDynamicObjectType();
			for (String prop : selProps) {
				fldProperties.put(prop, dType.getProperty(prop));
			}
		}
		int rowsize = (rows == null ? 0 : rows.size());
		LOGGER.info("得到转换后的应收票据数量为: " + rowsize + "");
		return rows;
	}

	/**
	 * Does the same field selection as getBankDetailDy, but over the union of all rules' filter
	 * fields, so one query serves every company. The resulting rows are grouped by company.id.
	 * Returns an empty map when no rules are given or no rows come back.
	 */
	public static Map<Long, List<DynamicObject>> getBankDetailDyBatch(Map<Long, DynamicObject> matchingRuleMap, Map<String, DynamicProperty> fldProperties, QFilter[] filters) {
		Map<Long, List<DynamicObject>>  orgIdAndBillListMap = new HashMap<>();
		if (EmptyUtil.isEmpty(matchingRuleMap) || matchingRuleMap.size() == 0) {
			return orgIdAndBillListMap;
		}
		Set<String> ruleFieldSet = new HashSet<>(8);
		// The union is needed because a single select list must cover every rule's filter fields.
		for (Map.Entry<Long, DynamicObject> entry : matchingRuleMap.entrySet()) {
			DynamicObject matchingRule = entry.getValue();
			DynamicObjectCollection entryentity = matchingRule.getDynamicObjectCollection("rule_entity");
			ruleFieldSet.add("company.id");
			ruleFieldSet.add("id");
			if (!EmptyUtil.isEmpty(entryentity)) {
				for (int i = 0; i < entryentity.size(); i++) {
					DynamicObject entryrule = entryentity.get(i);
					String filterStr = entryrule.getString("e_datafilter_TAG");
					if(CasHelper.isEmpty(filterStr)) {
						continue;
					}
					CRCondition filterObj = SerializationUtils.fromJsonString(filterStr, CRCondition.class);
					FilterCondition filterCondition = filterObj.getFilterCondition();
					if(EmptyUtil.isNoEmpty(filterCondition)) {
						List<SimpleFilterRow> filterRows = filterCondition.getFilterRow();
						for(SimpleFilterRow filterRow: filterRows) {
							ruleFieldSet.add(filterRow.getFieldName());
						}
					}

				}
			}
		}

		MainEntityType mainEntityType = MetadataServiceHelper.getDataEntityType("cdm_receivablebill");
		List<String> selProps = new ArrayList<>();
		DataEntityPropertyCollection properties = mainEntityType.getProperties();
		for (IDataEntityProperty property : properties) {
			if (StringUtils.isBlank(property.getAlias())) {
				continue;
			}
			String propName = property.getName();
			if(propName.contains("_id")) {
				continue;
			}
			if (property instanceof BasedataProp) {
				BasedataProp bdProp = (BasedataProp)property;// 基础属性
				DataEntityPropertyCollection bdProperties = bdProp.getComplexType().getProperties();
				for (IDataEntityProperty prop : bdProperties) {
					if (StringUtils.isBlank(prop.getAlias())) {
						continue;
					}
					String secPropName = propName + "." + prop.getName();
					if (prop instanceof BasedataProp) {
						BasedataProp tProp = (BasedataProp)prop;// 基础属性
						DataEntityPropertyCollection tProperties = tProp.getComplexType().getProperties();
						for (IDataEntityProperty tp : tProperties) {
							if (StringUtils.isBlank(tp.getAlias())) {
								continue;
							}
							selProps.add(secPropName + "." + tp.getName());
						}
					} else {
						selProps.add(secPropName);
					}
				}
			}else {
				selProps.add(propName);
			}
		}
		selProps.retainAll(ruleFieldSet);
		String selectString = StringUtils.join(selProps.toArray(new Object[selProps.size()]), ",");
		LOGGER.info("selectString is:" + selectString);
		DynamicObjectCollection rows = new DynamicObjectCollection();
		int rowsize = 0;
		try (DataSet dsn = QueryServiceHelper.queryDataSet(RecClaimRuleHelper.class.getName(), "cdm_receivablebill", selectString,filters, null)){
			rows = ORM.create().toPlainDynamicObjectCollection(dsn);
		}
		if (null != rows && rows.size() > 0) {
			DynamicObjectType dType = rows.getDynamicObjectType();
			for (String prop : selProps) {
				fldProperties.put(prop, dType.getProperty(prop));
			}
		}
		rowsize = (rows == null ? 0 : rows.size());
		LOGGER.info("得到转换后的应收票据数量为: " + rowsize + "");
		if (EmptyUtil.isNoEmpty(rows)) {
			// Group keys are company ids, matching the keys of matchingRuleMap that
			// isMatchRuleBatch looks bills up by; this requires company.id to be in the select
			// list.
			orgIdAndBillListMap = rows.stream().collect(Collectors.groupingBy(e -> e.getLong("company.id")));
		}
		return orgIdAndBillListMap;
	}

	/**
	 * Evaluates one entry's filter against one queried bill row. An empty filter string or an
	 * empty built formula counts as a match.
	 */
	private static boolean isMatchRule(DynamicObject entryrule, DynamicObject detailDy, Map<String, DynamicProperty> fldProperties) {
		boolean isMatchRule = false;
		String filterStr = entryrule.getString("e_datafilter_TAG");
		if(!CasHelper.isEmpty(filterStr)) {
			CRCondition filterObj = SerializationUtils.fromJsonString(filterStr, CRCondition.class);
			MainEntityType mainEntityType = MetadataServiceHelper.getDataEntityType("cdm_receivablebill");
			// Builds the formula text from the stored condition against the receivable bill
			// metadata; an empty result means the condition yields nothing to test.
			String baseFilterStr = filterObj.buildFullFormula(mainEntityType);
			ISingleTaskContext taskContext = new SingleTaskContext();
			taskContext.setSrcEntityType(mainEntityType);	
			if(!"".equals(baseFilterStr)) {
				try {
					// Any exception while building or evaluating the formula is logged and leaves
					// the entry unmatched, so the caller moves on to the next entry.
					FormulaGetHandle<Boolean> basebillFilterHandle = new FormulaGetHandle<Boolean>(taskContext, baseFilterStr, Boolean.FALSE);
					Boolean baseBoolean = basebillFilterHandle.GetVchFldValue(fldProperties, detailDy,  null);
					if(baseBoolean) {
						isMatchRule = true;
					}
				} catch (Exception ee) {
					LOGGER.error(ee);
				}
		    }else {
		    	isMatchRule = true;
		    }
		}else {
			isMatchRule = true;
		}
		return isMatchRule;

	}

	/***
	 *   适配批量方案
	 * @param companyIdAndRuleMap
	 * @param unnoticeIdSet
	 * @param handleScheme
	 */
	public static Map<Long, DynamicObject> isMatchRuleBatch(Map<Long, DynamicObject> companyIdAndRuleMap, Set<Long> unnoticeIdSet, String handleScheme) {
		// Maps each bill id to the rule entry that first matched it, across every company in
		// companyIdAndRuleMap. Bills that no entry matches are left out of the map.
		Map<Long, DynamicObject> billIdAndMatchMap = new HashMap<Long, DynamicObject>(8);
		Map<String, DynamicProperty> fldProperties = new HashMap<String, DynamicProperty>();
		if (EmptyUtil.isNoEmpty(companyIdAndRuleMap) && companyIdAndRuleMap.size() > 0) {
			// Runs one query for all ids in unnoticeIdSet; fldProperties is filled here and shared
			// by every evaluation in the loop.
			Map<Long, List<DynamicObject>> companyIdAndBillMap = getBankDetailDyBatch(companyIdAndRuleMap, fldProperties, new QFilter[] {new QFilter("id", "in", unnoticeIdSet)});
			for (Map.Entry<Long, DynamicObject> entry : companyIdAndRuleMap.entrySet()) {
				DynamicObject rule = entry.getValue();
				// Bills of this company come from the group keyed by the same company id.
				List<DynamicObject>  detailDys= companyIdAndBillMap.get(entry.getKey());
				if (rule == null || CasHelper.isEmpty(rule)) {
					continue;
				}
				int batchBillSize = detailDys.size();
				DynamicObjectCollection entryentity = rule.getDynamicObjectCollection("rule_entity");
				List<DynamicObject> entryEntity = new ArrayList<>(entryentity);
				if(StringUtils.isNotEmpty(handleScheme)) {
					entryEntity = entryEntity.stream().filter(o -> handleScheme.equals(o.getString("e_handlescheme"))).collect(Collectors.toList());
				}
				if (EmptyUtil.isEmpty(entryEntity)) {
					continue;
				}
				int entryMatchSize;
				for (DynamicObject entryrule : entryEntity) {
					Map<Long, DynamicObject> billIdAndMatchMapByEntry = getMatchMap(entryrule, detailDys, fldProperties);
					if (EmptyUtil.isNoEmpty(billIdAndMatchMapByEntry) && billIdAndMatchMapByEntry.size() > 0) {
						// For example, with bills 10, 11 and 12, entry A matches 10 and 11, and
						// entry B then matches 11 and 12. Bill 12 goes to B while bill 11 stays
						// with A.
						billIdAndMatchMapByEntry.forEach(billIdAndMatchMap::putIfAbsent);
					}
					// This is the count for this entry alone, not the running total. In the
					// example above, A and B each match 2 of 3 bills, so every entry runs.
					entryMatchSize = billIdAndMatchMapByEntry.size();
					// Stops at the first entry that matches every bill of this company. Otherwise
					// later entries still run, and a bill keeps the first entry that matched it.
					if(batchBillSize == entryMatchSize) {
						break;
					}
				}
			}
			return billIdAndMatchMap;
		}
		return billIdAndMatchMap;
	}

	/**
	 * Returns the bills, keyed by id, that this one entry accepts, each mapped to the entry. An
	 * empty filter string or an empty formula maps every bill. If evaluation throws partway, bills
	 * accepted before the exception stay in the result and the remaining bills are left out.
	 */
	public static Map<Long, DynamicObject> getMatchMap(DynamicObject entryrule, List<DynamicObject> detailDys, Map<String, DynamicProperty> fldProperties) {
		boolean isMatchRule = false;
		Map<Long, DynamicObject> billIdAndMatchMap = new HashMap<Long, DynamicObject>(6);
		String filterStr = entryrule.getString("e_datafilter_TAG");
		if (!CasHelper.isEmpty(filterStr)) {
			CRCondition filterObj = SerializationUtils.fromJsonString(filterStr, CRCondition.class);
			MainEntityType mainEntityType = MetadataServiceHelper.getDataEntityType("cdm_receivablebill");
			String baseFilterStr = filterObj.buildFullFormula(mainEntityType);
			ISingleTaskContext taskContext = new SingleTaskContext();
			taskContext.setSrcEntityType(mainEntityType);
			if (!"".equals(baseFilterStr)) {
				try {
					// The handle is built once per entry and reused for every bill in the list.
					FormulaGetHandle<Boolean> basebillFilterHandle = new FormulaGetHandle<Boolean>(taskContext, baseFilterStr, Boolean.FALSE);
					for (DynamicObject detailDy : detailDys) {
						Boolean baseBoolean = basebillFilterHandle.GetVchFldValue(fldProperties, detailDy, null);
						if (baseBoolean) {
							billIdAndMatchMap.put(detailDy.getLong("id"), entryrule);
						}
					}
				} catch (Exception ee) {
					LOGGER.error("getMatchMap has error:", ee);
				}
			} else {
				isMatchRule = true;
			}
		} else {
			isMatchRule = true;
		}
		if (isMatchRule) {
			for (DynamicObject detailDy : detailDys) {
				billIdAndMatchMap.put(detailDy.getLong("id"), entryrule);
			}
		}
		return billIdAndMatchMap;
	}

	/**
	 * Loads enabled rules for the bill's company, limited by scheme when one is given. If none are
	 * found, it loads rules whose org is null. Only the first loaded rule is returned, and only
	 * the fields listed here are loaded for later steps to read.
	 */
	private static DynamicObject getMatchingRule(DynamicObject detailDy, String handleScheme) {
		QFilter ruleCommonFilter = getRuleCommonFilter(detailDy,handleScheme,false);
		String properties = "org_entry.u_org,"
				+ "rule_entity.e_datafilter_TAG,rule_entity.e_savenotifi_TAG,rule_entity.e_handlescheme,"
				+ "rule_entity.e_rulesname,rule_entity.e_noticegroup";
		
		DynamicObject[] rules = BusinessDataServiceHelper.load("cdm_recbill_noticerule", properties,  new QFilter[] { ruleCommonFilter });
		if (rules.length == 0) {
			ruleCommonFilter = getRuleCommonFilter(detailDy,handleScheme,true);
			rules = BusinessDataServiceHelper.load("cdm_recbill_noticerule", properties,  new QFilter[] { ruleCommonFilter });
		}
		
		if (rules.length == 0) {
			return null;
		} 
	    return rules[0];
		
	}

	/**
	 * Maps each company id to the rule it should use. Rules that name the companies are tried
	 * first, and uncovered companies fall back to the first rule whose org is null. The caller's
	 * billCompanyIdSet is changed when some companies stay uncovered.
	 */
	public static Map<Long, DynamicObject> getMatchingRuleBatch(Set<Long> billCompanyIdSet, String handleScheme) {
		Map<Long, DynamicObject> companyIdAndRuleMap = new HashMap<>(8);
		QFilter ruleCommonFilter = getRuleCommonFilterBatch(billCompanyIdSet, handleScheme,false);
		String properties = "org_entry.u_org,"
				+ "rule_entity.e_datafilter_TAG,rule_entity.e_savenotifi_TAG,rule_entity.e_handlescheme,"
				+ "rule_entity.e_rulesname,rule_entity.e_noticegroup";
		DynamicObject[] rules = BusinessDataServiceHelper.load("cdm_recbill_noticerule", properties,  new QFilter[] { ruleCommonFilter });
		// When no rule names any of the companies, the first rule with a null org is applied to
		// every company in the set.
		if (rules.length == 0) {
			ruleCommonFilter = getRuleCommonFilterBatch(billCompanyIdSet, handleScheme, true);
			rules = BusinessDataServiceHelper.load("cdm_recbill_noticerule", properties,  new QFilter[] { ruleCommonFilter });
			if (EmptyUtil.isNoEmpty(rules)) {
				for (Long companyId : billCompanyIdSet) {
					companyIdAndRuleMap.put(companyId, rules[0]);
				}
			}
		} else {
			// 当集团人员存在的时候可能集团机构下面对应了多条规则，这个时候同样是集团下的机构需要应用到不同规则情况
			Set<Long> entryOrgIdSet = new HashSet<>(6);
			// When several rules list the same company, the rule loaded last overwrites earlier
			// ones for that company.
			for (DynamicObject rule : rules) {
				// 获得的是规则单据的对应分录行
				DynamicObjectCollection org_entry = rule.getDynamicObjectCollection("org_entry");
				for (DynamicObject entry : org_entry) {
					long orgId = entry.getDynamicObject("u_org").getLong("id");
					if (billCompanyIdSet.contains(orgId)) {
						companyIdAndRuleMap.put(orgId, rule);
						entryOrgIdSet.add(orgId);
					}
				}
			}
			// 判断下是否当前规则单据的对应机构是不是给完
			if (!entryOrgIdSet.containsAll(billCompanyIdSet)) {
				// Removes covered ids from the caller's set. For example, with companies 1, 2 and
				// 3 and rules covering 1 and 2, the set becomes {3}, only company 3 gets the
				// null-org rule, and the caller sees the smaller set afterwards.
				billCompanyIdSet.removeAll(entryOrgIdSet);
				ruleCommonFilter = getRuleCommonFilterBatch(billCompanyIdSet,  handleScheme,true);
				DynamicObject[] rulesNoOrg = BusinessDataServiceHelper.load("cdm_recbill_noticerule", properties, new QFilter[] { ruleCommonFilter });
				if (EmptyUtil.isNoEmpty(rulesNoOrg)) {
					DynamicObject rule = rulesNoOrg[0];
					for (Long companyId : billCompanyIdSet) {
						companyIdAndRuleMap.put(companyId, rule);
					}
				}
			}
		}
		return companyIdAndRuleMap;
	}

	/**
	 * Builds the rule header filter from three parts. It requires enabled equal to 1, an entry
	 * with the scheme when one is given, and then either the bill's company in org_entry or a null
	 * org_entry org when isFaceAllOrg is true.
	 */
	private static QFilter getRuleCommonFilter(DynamicObject detailDy , String handleScheme,Boolean isFaceAllOrg) {
		Object company = detailDy.get("company.id");
		QFilter filter = new QFilter("enable", "=", "1");
		if(StringUtils.isNotEmpty(handleScheme)) {
			filter.and(new QFilter("rule_entity.e_handlescheme", "=", handleScheme));
		}
		if(!isFaceAllOrg) {
			filter.and(new QFilter("org_entry.u_org", "=", company));
		}else {
			filter.and(QFilter.isNull("org_entry.u_org"));
		}
		return filter;
	}

	/**
	 * Same filter as getRuleCommonFilter, except that the org part matches any company in the
	 * given set.
	 */
	private static QFilter getRuleCommonFilterBatch(Set<Long> billCompanyIdSet, String handleScheme,Boolean isFaceAllOrg) {
		QFilter filter = new QFilter("enable", "=", "1");
		if(StringUtils.isNotEmpty(handleScheme)) {
		  filter.and(new QFilter("rule_entity.e_handlescheme", "=", handleScheme));
		}
		if(!isFaceAllOrg) {
		   filter.and(new QFilter("org_entry.u_org", "in", billCompanyIdSet));
		}else {
			filter.and(QFilter.isNull("org_entry.u_org"));
		}
		return filter;
	}
}
