/*
 * Builds one YGStaticSCM holding companies with plans, hospitals, departments, a professional,
 * relations and an insurance item. It saves the whole thing through YGStaticScheduleDAO and reads
 * each table back, expecting the order in which items were saved. A second save that carries only
 * departments shows that departments are replaced while hospitals stay, and removeAllItems empties
 * the items. The helpers at the end build the entities with just the fields the assertions need.
 */
package cn.valmevex.mydoctor.db.dao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import cn.valmevex.mydoctor.framework.Entity;
import cn.valmevex.mydoctor.model.YGDepartment;
import cn.valmevex.mydoctor.model.YGHospital;
import cn.valmevex.mydoctor.model.YGInsuranceCompany;
import cn.valmevex.mydoctor.model.YGInsuranceItem;
import cn.valmevex.mydoctor.model.YGInsurancePlan;
import cn.valmevex.mydoctor.model.YGProfessional;
import cn.valmevex.mydoctor.model.YGRelation;
import cn.valmevex.mydoctor.model.YGStaticSCM;

/** A static schedule is written into its tables and read back in the saved order. */
@RunWith(RobolectricTestRunner.class)
public class YGStaticScheduleDAOTest {

    @Test
    public void scheduleIsSavedReplacedAndReadBack() {
        // The DAO is constructed with the application context.
        YGStaticScheduleDAO dao = new YGStaticScheduleDAO(RuntimeEnvironment.getApplication());
        YGStaticSCM scm = new YGStaticSCM();
        // The companies are listed @c2 before @c1, so reading them back in that order shows the
        // saved order is kept rather than an id sort.
        scm.companies = Arrays.asList(company("@c2", "@p2"), company("@c1", "@p1"));
        scm.hospitals = Arrays.asList(entity(new YGHospital(), "@h1"), entity(new YGHospital(), "@h2"), entity(new YGHospital(), "@h3"));
        scm.departments = Arrays.asList(entity(new YGDepartment(), "@d2"), entity(new YGDepartment(), "@d1"));
        scm.professionals = Collections.singletonList(entity(new YGProfessional(), "@s1"));
        scm.relations = Arrays.asList(relation("@d1", "@h1"), relation("@d2", "@h2"), relation("@d1", "@h3"));
        YGInsuranceItem item = entity(new YGInsuranceItem(), "@i1");
        // The verified flag and the creation time of 5000 ms are checked after the round trip.
        item.verified = true;
        item.createdAt = new Date(5000);
        scm.item = item;
        dao.saveOrUpdate(scm);

        assertEquals("[@c2, @c1]", StaticScheduleDAOTest.ids(dao.getAllInsuranceCompanys()));
        // company() never sets a plan's companyId, so the DAO fills it in from the owning company.
        // The first plan belongs to @c2.
        assertEquals("@c2", dao.getAllInsurancePlans().get(0).companyId);
        assertEquals("[@d2, @d1]", StaticScheduleDAOTest.ids(dao.getAllDepartment()));
        List<YGRelation> relations = dao.getAllRelations("@d1");
        assertEquals(2, relations.size());
        // Only @d1's relations are followed, giving @h1 and @h3.
        assertEquals("[@h1, @h3]", StaticScheduleDAOTest.ids(dao.getAllHospitals(relations)));
        YGInsuranceItem read = dao.getAllItems().get(0);
        assertTrue(read.verified);
        assertEquals(5000, read.createdAt.getTime());

        // This schedule has departments and nothing else.
        YGStaticSCM departmentsOnly = new YGStaticSCM();
        departmentsOnly.departments = Collections.singletonList(entity(new YGDepartment(), "@d3"));
        dao.saveOrUpdate(departmentsOnly);
        // The new department list replaces the old one: @d1 and @d2 are gone.
        assertEquals("[@d3]", StaticScheduleDAOTest.ids(dao.getAllDepartment()));
        // The hospitals from the first save remain. With an empty relation list, getAllHospitals
        // returns all 3 of them.
        assertEquals(3, dao.getAllHospitals(new ArrayList<YGRelation>()).size());
        dao.removeAllItems();
        assertEquals(0, dao.getAllItems().size());
    }

    /**
     * Builds a company with two keywords and one plan, both timestamped now, to exercise the list
     * and nested-plan columns.
     */
    private static YGInsuranceCompany company(String id, String planId) {
        YGInsuranceCompany company = entity(new YGInsuranceCompany(), id);
        company.createdAt = new Date();
        company.keywords = Arrays.asList("a", "b");
        YGInsurancePlan plan = entity(new YGInsurancePlan(), planId);
        plan.createdAt = new Date();
        company.plans = Collections.singletonList(plan);
        return company;
    }

    private static YGRelation relation(String master, String slave) {
        YGRelation relation = new YGRelation();
        relation.master = master;
        relation.slave = slave;
        return relation;
    }

    private static <T extends Entity> T entity(T entity, String id) {
        entity.id = id;
        return entity;
    }
}
