/*
 * Integration tests for the claim-notice helpers: clearing claim notice numbers, sending messages
 * and choosing notice rules for receivable drafts. Before each test, rules saves three orgs, four
 * drafts with fixed amounts and three rules under a fresh scheme name, so that the rule tests see
 * only their own data. The matching tests follow one chain: getMatchingRuleBatch picks a rule per
 * company, getBankDetailDyBatch loads each company's drafts along with the fields it reads, and
 * getMatchMap or isMatchRuleBatch keeps the drafts an entry's filter accepts. The message tests
 * read the sent bos_message rows back to check titles, links and receivers.
 */
package kd.tmc.cdm.common.helper;

import static kd.tmc.cdm.common.helper.TestData.reload;
import static kd.tmc.cdm.common.helper.TestData.save;
import static kd.tmc.cdm.common.helper.TestData.saved;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.url.UrlService;
import kd.tmc.cdm.common.param.ClaimNoticeMesParam;

class RecClaimTest {
    /**
     * Made fresh for each test, so lookups by scheme find only the rules saved in rules.
     */
    private String scheme;
    /**
     * c1 and c2 own two drafts each (2000 and 500, then 5000 and 100) and c3 owns none; r1 is c1's
     * enabled rule and r0 is the enabled rule with no org.
     */
    private DynamicObject c1, c2, c3, d1, d2, d3, d4, r1, r0;

    @BeforeEach
    void rules() {
        scheme = "S" + DBServiceHelper.genGlobalLongId();
        c1 = saved("bos_org");
        c2 = saved("bos_org");
        c3 = saved("bos_org");
        d1 = saved("cdm_receivablebill", "company", c1, "amount", 2000);
        d2 = saved("cdm_receivablebill", "company", c1, "amount", 500);
        d3 = saved("cdm_receivablebill", "company", c2, "amount", 5000);
        d4 = saved("cdm_receivablebill", "company", c2, "amount", 100);
        // r1 has an entry under another scheme with an empty filter, then "big" (amount over 1000)
        // and "small" (amount 1000 or less) under this scheme.
        r1 = rule("1", c1, "other" + scheme, "other", "", scheme, "big", amount(">", "1000"), scheme, "small", amount("<=", "1000"));
        // The c2 rule has enable "0", so c2 is expected to fall back to r0, whose single entry
        // "all" accepts amounts over 3000.
        rule("0", c2, scheme, "disabled", "");
        r0 = rule("1", null, scheme, "all", amount(">", "3000"));
    }

    private static String amount(String op, String value) {
        // Builds a one-row filter on amount, so amount(">", "1000") puts compareType ">" and value
        // "1000" in filterCondition.filterRow; op and value are inserted unescaped and must not
        // contain a quote.
        return "{\"filterCondition\":{\"filterRow\":[{\"fieldName\":\"amount\",\"compareType\":\"" + op
                + "\",\"value\":\"" + value + "\",\"logic\":\"and\"}]}}";
    }

    /** Entries given as scheme, name, filter triples. */
    private static DynamicObject rule(String enable, DynamicObject org, String... entries) {
        DynamicObject rule = TestData.create("cdm_recbill_noticerule", "enable", enable);
        if (org != null) {
            rule.getDynamicObjectCollection("org_entry").addNew().set("u_org", org);
        }
        // entries must come in full triples; one or two trailing values would index past the end
        // of the array.
        for (int i = 0; i < entries.length; i += 3) {
            DynamicObject row = rule.getDynamicObjectCollection("rule_entity").addNew();
            row.set("e_handlescheme", entries[i]);
            row.set("e_rulesname", entries[i + 1]);
            row.set("e_datafilter_TAG", entries[i + 2]);
        }
        return save(rule);
    }

    private static long id(DynamicObject object) {
        return object.getLong("id");
    }

    private static String name(DynamicObject entry) {
        // A missing entry maps to null, so that a missing match can be checked with assertNull.
        return entry == null ? null : entry.getString("e_rulesname");
    }

    @Test
    void cancelWriteClaimNoClearsNumbersOnDraftsAndSignDeals() {
        String no = "CN" + scheme;
        DynamicObject rec = saved("cdm_receivablebill", "claimnoticebillno", no + "-1", "rectype", "r");
        DynamicObject sou = saved("cdm_receivablebill", "claimnoticebillno", no + "-2", "rectype", "s");
        DynamicObject sign = saved("cdm_electronic_sign_deal", "signnoticebill", "SN", "billno", "E1");
        // With no draft ids, the first call leaves rec's number unchanged; the second passes rec
        // by its pk and the sign deal by its pk as a string.
        RecClaimBillHelper.cancelWriteClaimNo(null, new Object[0], Set.of(no + "-1"), Set.of(no + "-2"));
        assertEquals(no + "-1", reload("cdm_receivablebill", rec.getPkValue()).getString("claimnoticebillno"));
        RecClaimBillHelper.cancelWriteClaimNo(new Object[]{rec.getPkValue()}, new Object[]{String.valueOf(sign.getPkValue())},
                Set.of(no + "-1"), Set.of(no + "-2"));
        DynamicObject recAfter = reload("cdm_receivablebill", rec.getPkValue());
        DynamicObject souAfter = reload("cdm_receivablebill", sou.getPkValue());
        // rec loses both its number and its rectype; sou, which is not in the id array, has lost
        // its number but kept rectype s; the sign deal loses signnoticebill and keeps billno.
        assertEquals("", recAfter.getString("claimnoticebillno"));
        assertEquals("", recAfter.getString("rectype"));
        assertEquals("", souAfter.getString("claimnoticebillno"));
        assertEquals("s", souAfter.getString("rectype"));
        DynamicObject signAfter = reload("cdm_electronic_sign_deal", sign.getPkValue());
        assertEquals("", signAfter.getString("signnoticebill"));
        assertEquals("E1", signAfter.getString("billno"));
    }

    private static DynamicObject user(boolean enable, DynamicObject org) {
        DynamicObject user = TestData.create("bos_user", "enable", enable);
        // The org is set as the dpt of a department entry, which is how the org-based rules are
        // expected to reach u1.
        if (org != null) {
            user.getDynamicObjectCollection("entryentity").addNew().set("dpt", org);
        }
        return save(user);
    }

    /** Receivers of the messages, keyed by the given field of each message. */
    private static Map<String, Set<Long>> receivers(List<Long> ids, String field) {
        // Each query row is one message-receiver pair, so a message with two receivers adds two
        // ids under the same key.
        Map<String, Set<Long>> result = new HashMap<>();
        for (DynamicObject row : QueryServiceHelper.query("bos_message", field + ",receivers.userid",
                new QFilter[]{new QFilter("id", "in", ids)})) {
            result.computeIfAbsent(row.getString(field), k -> new HashSet<>()).add(row.getLong("receivers.userid"));
        }
        return result;
    }

    @Test
    void sendClaimNoticeMessageGroupsUsersByRuleCountOrSendsOnePerRule() {
        DynamicObject org = saved("bos_org");
        // u2 is disabled and is never expected among the receivers, even though it is in both the
        // role and the group.
        DynamicObject u1 = user(true, org), u2 = user(false, null), u3 = user(true, null), u4 = user(true, null);
        DynamicObject role = TestData.create("perm_role");
        for (DynamicObject u : List.of(u1, u2, u3)) {
            role.getDynamicObjectCollection("users").addNew().set("user", u);
        }
        save(role);
        DynamicObject group = TestData.create("fbd_usergroup", "enable", "1");
        group.getDynamicObjectCollection("entryentity").addNew().set("userfield", u2);
        group.getDynamicObjectCollection("entryentity").addNew().set("userfield", u3);
        save(group);
        List<Object> groups = List.of(String.valueOf(group.getPkValue())), orgs = List.of(org.getPkValue()), roles = List.of(role.getPkValue());
        Map<Object, Map<String, List<Object>>> rules = new HashMap<>();
        rules.put("group", Map.of("usergroupids", groups));
        rules.put("orgAndRole", Map.of("orgids", orgs, "roleids", roles));
        rules.put("role", Map.of("roleids", roles));
        rules.put("org", Map.of("orgids", orgs));
        rules.put("users", Map.of("userids", List.of(String.valueOf(u4.getPkValue()), "")));
        // Counts per user: u1 is reached by orgAndRole, role and org (3), u3 by group and role (2)
        // and u4 by users (1), and the empty id adds nobody; one message is expected per count,
        // with the count leading the title.
        List<Long> ids = RecClaimHelper.sendClaimNoticeMessage(rules, "notice");
        assertEquals(3, ids.size());
        assertEquals(Map.of("3笔收款需要认领，请尽快处理", Set.of(id(u1)), "2笔收款需要认领，请尽快处理", Set.of(id(u3)),
                "1笔收款需要认领，请尽快处理", Set.of(id(u4))), receivers(ids, "title"));

        // In cancel mode each key becomes its own message with its given title and content; group
        // 2 reaches only u3 because u2 is disabled, and neither message gets a link.
        Map<Object, Map<String, List<Object>>> cancels = new HashMap<>();
        cancels.put(1, Map.of("title", List.of("T1"), "content", List.of("C1"), "userids", List.of(u1.getPkValue())));
        cancels.put(2, Map.of("title", List.of("T2"), "content", List.of("C2"), "usergroupids", groups));
        ids = RecClaimHelper.sendClaimNoticeMessage(cancels, "cancel");
        assertEquals(Map.of("T1", Set.of(id(u1)), "T2", Set.of(id(u3))), receivers(ids, "title"));
        assertEquals(Map.of("C1", Set.of(id(u1)), "C2", Set.of(id(u3))), receivers(ids, "content"));
        assertEquals(Map.of("", Set.of(id(u1), id(u3))), receivers(ids, "contenturl"));
        // An empty rule map sends nothing and returns an empty list.
        assertTrue(RecClaimHelper.sendClaimNoticeMessage(new HashMap<>(), "notice").isEmpty());
    }

    @Test
    void sendNoticeMessageLinksEachNoticeType() {
        String domain = UrlService.getDomainContextUrl();
        // Each row holds a notice type, the expected path after the domain (null for no link) and
        // a fragment the mobile link must contain (empty for no mobile link).
        String[][] types = {{"reject", "/index.html?formId=cas_claimbill&pkId=", "form=cas_claimbill_m"},
                {"notice", "/index.html?formId=cas_claimannounce", "form=cas_claimnotice_m"},
                {"pay", "/index.html?formId=bei_bankpaybill&pkId=", ""}, {"agentpay", "/index.html?formId=bei_bankagentpay&pkId=", ""},
                {"chargeback", "/index.html?formId=cas_claimcenterbill&pkId=", ""},
                {"payInfoChg", "/index.html?formId=cas_paychgbill", ""}, {"other", null, ""}};
        for (String[] type : types) {
            ClaimNoticeMesParam param = new ClaimNoticeMesParam();
            param.setTitle("title");
            param.setNoticeType(type[0]);
            param.setUserIds(Set.of(7L));
            param.setPkId(42L);
            Long id = RecClaimHelper.sendNoticeMessage(param);
            DynamicObject message = QueryServiceHelper.queryOne("bos_message", "title,contenturl,mobcontenturl,receivers.userid",
                    new QFilter[]{new QFilter("id", "=", id)});
            assertEquals(7L, message.getLong("receivers.userid"));
            String url = message.getString("contenturl"), mobile = message.getString("mobcontenturl");
            // A path ending in = must be followed by the pk id 42, as in cas_claimbill&pkId=42;
            // other paths are checked only as a prefix.
            assertTrue(type[1] == null ? url.isEmpty() : url.startsWith(domain + type[1] + (type[1].endsWith("=") ? "42" : "")), type[0]);
            // A non-empty mobile link must also end with the current account id.
            assertTrue(type[2].isEmpty() ? mobile.isEmpty()
                    : mobile.contains(type[2]) && mobile.endsWith("accountId=" + RequestContext.get().getAccountId()), type[0]);
        }
    }

    @Test
    void getMatchingRuleBatchPrefersCompanyRulesThenTheAllOrgRule() {
        Set<Long> companies = new HashSet<>(Set.of(id(c1), id(c2)));
        // After the call the passed set holds only c2: c1, which has its own rule r1, is removed,
        // while c2, whose own rule is disabled, maps to r0. The set must therefore be mutable,
        // hence the HashSet copies.
        Map<Long, DynamicObject> rules = RecClaimRuleHelper.getMatchingRuleBatch(companies, scheme);
        assertEquals(r1.getPkValue(), rules.get(id(c1)).getPkValue());
        assertEquals(r0.getPkValue(), rules.get(id(c2)).getPkValue());
        assertEquals(Set.of(id(c2)), companies);
        rules = RecClaimRuleHelper.getMatchingRuleBatch(new HashSet<>(Set.of(id(c3))), scheme);
        assertEquals(Map.of(id(c3), r0.getPkValue()), rules.entrySet().stream()
                .collect(Collectors.toMap(Map.Entry::getKey, e -> e.getValue().getPkValue())));
        // A scheme that no rule entry uses gives an empty map, even for c1.
        assertTrue(RecClaimRuleHelper.getMatchingRuleBatch(new HashSet<>(Set.of(id(c1))), "none" + scheme).isEmpty());
    }

    @Test
    void getClaimInfoByMatchRuleReturnsTheFirstAcceptingEntryOfTheScheme() {
        // d1 (2000) passes big's > 1000, d2 (500) passes small's <= 1000, d3 (5000) at c2 passes
        // r0's > 3000, and d4 (100) passes no entry, as does an id with no draft.
        assertEquals("big", name(RecClaimRuleHelper.getClaimInfoByMatchRule(id(d1), scheme)));
        assertEquals("small", name(RecClaimRuleHelper.getClaimInfoByMatchRule(id(d2), scheme)));
        assertEquals("all", name(RecClaimRuleHelper.getClaimInfoByMatchRule(id(d3), scheme)));
        assertNull(RecClaimRuleHelper.getClaimInfoByMatchRule(id(d4), scheme));
        assertNull(RecClaimRuleHelper.getClaimInfoByMatchRule(DBServiceHelper.genGlobalLongId(), scheme));
    }

    @Test
    void isMatchRuleBatchMapsEachDraftToItsAcceptingEntry() {
        Map<Long, DynamicObject> rules = RecClaimRuleHelper.getMatchingRuleBatch(new HashSet<>(Set.of(id(c1), id(c2))), scheme);
        // d4 has no accepting entry, so it gets no key.
        Map<Long, DynamicObject> matches = RecClaimRuleHelper.isMatchRuleBatch(rules, Set.of(id(d1), id(d2), id(d3), id(d4)), scheme);
        assertEquals(Map.of(id(d1), "big", id(d2), "small", id(d3), "all"), matches.entrySet().stream()
                .collect(Collectors.toMap(Map.Entry::getKey, e -> name(e.getValue()))));
        // When two entries accept a draft the earlier one wins: d1 (2000) passes both > 1000 and >
        // 100 and gets big, while d2 (500) passes only any.
        DynamicObject overlapping = rule("1", c1, "o" + scheme, "big", amount(">", "1000"), "o" + scheme, "any", amount(">", "100"));
        matches = RecClaimRuleHelper.isMatchRuleBatch(Map.of(id(c1), overlapping), Set.of(id(d1), id(d2)), "o" + scheme);
        assertEquals(Map.of(id(d1), "big", id(d2), "any"), matches.entrySet().stream()
                .collect(Collectors.toMap(Map.Entry::getKey, e -> name(e.getValue()))));
    }

    @Test
    void getBankDetailDyBatchGroupsTheDraftsByCompany() {
        Map<String, DynamicProperty> fields = new HashMap<>();
        Map<Long, List<DynamicObject>> drafts = RecClaimRuleHelper.getBankDetailDyBatch(Map.of(id(c1), r1, id(c2), r0), fields,
                new QFilter[]{new QFilter("id", "in", List.of(id(d1), id(d2), id(d3)))});
        assertEquals(Set.of(id(d1), id(d2)), drafts.get(id(c1)).stream().map(RecClaimTest::id).collect(Collectors.toSet()));
        assertEquals(List.of(id(d3)), drafts.get(id(c2)).stream().map(RecClaimTest::id).collect(Collectors.toList()));
        // The helper fills fields with the properties it loaded: id, company.id and amount.
        assertEquals(Set.of("id", "company.id", "amount"), fields.keySet());
        // compareTo ignores the scale of the stored amount, which equals would not.
        assertEquals(0, new java.math.BigDecimal(5000).compareTo(drafts.get(id(c2)).get(0).getBigDecimal("amount")));
    }

    @Test
    void getMatchMapKeepsTheDraftsTheEntryAccepts() {
        Map<String, DynamicProperty> fields = new HashMap<>();
        List<DynamicObject> drafts = RecClaimRuleHelper.getBankDetailDyBatch(Map.of(id(c1), r1), fields,
                new QFilter[]{new QFilter("id", "in", List.of(id(d1), id(d2)))}).get(id(c1));
        // Entry 0 is r1's other-scheme entry with an empty filter, and entry 1 is big.
        List<DynamicObject> entries = r1.getDynamicObjectCollection("rule_entity");
        // big keeps only d1 (2000 is over 1000), while the empty filter keeps both drafts.
        assertEquals(Set.of(id(d1)), RecClaimRuleHelper.getMatchMap(entries.get(1), drafts, fields).keySet());
        assertEquals(Set.of(id(d1), id(d2)), RecClaimRuleHelper.getMatchMap(entries.get(0), drafts, fields).keySet());
    }
}
