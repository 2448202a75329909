/*
 * Writes insurance plans, companies, hospitals, relations and insurance items straight through
 * DbUtils for database 1, then reads them back through StaticScheduleDAO's static queries. The
 * checks cover filtering by company with a quoted id, replacement by id, the cap on the company
 * list, hospital lookup through relations, and deletion by id. The ids helper turns entity lists
 * into comparable strings and is shared with the other DAO tests in this package.
 */
package cn.valmevex.mydoctor.db.dao;

import static org.junit.Assert.assertEquals;

import com.bratavik.framework.swordfish.DbUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import cn.valmevex.mydoctor.framework.Entity;
import cn.valmevex.mydoctor.model.YGHospital;
import cn.valmevex.mydoctor.model.YGInsuranceCompany;
import cn.valmevex.mydoctor.model.YGInsuranceItem;
import cn.valmevex.mydoctor.model.YGInsurancePlan;
import cn.valmevex.mydoctor.model.YGRelation;
import cn.valmevex.mydoctor.utils.tools.DbHelper;

/** Rows stored through DbUtils come back through the choice screens' queries. */
@RunWith(RobolectricTestRunner.class)
public class StaticScheduleDAOTest {

    @Test
    public void storedRowsAreFilteredPagedUpdatedAndDeleted() throws Exception {
        // This is the same database 1 that the StaticScheduleDAO queries read from.
        DbUtils db = DbHelper.getDbUtils((short) 1);

        List<YGInsurancePlan> plans = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            YGInsurancePlan plan = new YGInsurancePlan();
            plan.id = "@p" + i;
            plan.name = "plan" + i;
            // Plans 0 and 1 get the quoted company id c'1, and plan 2 gets c2. Plan 1 is the only
            // one marked as stopped.
            plan.companyId = i < 2 ? "c'1" : "c2";
            plan.stopSaling = i == 1;
            plans.add(plan);
        }
        db.saveOrUpdateAll(plans);
        plans.get(0).name = "renamed";
        // Saving plan 0 again under the same id replaces its name rather than adding a fourth row,
        // so there are still 3 plans.
        db.saveOrUpdate(plans.get(0));
        List<YGInsurancePlan> found = StaticScheduleDAO.getInsurancePlan("c'1");
        // Only c'1's plans come back, in id order @p0, @p1, and the quote in the id does not break
        // the filter.
        assertEquals("[@p0, @p1]", ids(found));
        assertEquals("renamed", found.get(0).name);
        assertEquals(true, found.get(1).stopSaling);
        assertEquals(3, StaticScheduleDAO.getAllInsurancePlans().size());

        for (int i = 0; i < 101; i++) {
            YGInsuranceCompany company = new YGInsuranceCompany();
            company.id = "@c" + i;
            company.desc = "d";
            db.saveOrUpdate(company);
        }
        // 101 companies are stored but only 100 are returned, so the query caps the list at 100.
        assertEquals(100, StaticScheduleDAO.getAllInsuranceCompanies().size());

        for (String id : new String[]{"@h1", "@h2", "@h3"}) {
            YGHospital hospital = new YGHospital();
            hospital.id = id;
            db.saveOrUpdate(hospital);
        }
        // Each pair is a master and a slave separated by a space: d1 maps to @h1 and @h3, and d2
        // maps to @h2.
        for (String pair : new String[]{"d1 @h1", "d2 @h2", "d1 @h3"}) {
            YGRelation relation = new YGRelation();
            relation.master = pair.split(" ")[0];
            relation.slave = pair.split(" ")[1];
            db.saveOrUpdate(relation);
        }
        List<YGRelation> relations = StaticScheduleDAO.getAllRelations("d1");
        assertEquals(2, relations.size());
        // The hospitals are those named as slaves of d1's two relations; @h2 is left out.
        assertEquals("[@h1, @h3]", ids(StaticScheduleDAO.getAllHospitals(relations)));

        for (String id : new String[]{"@i1", "@i2"}) {
            YGInsuranceItem item = new YGInsuranceItem();
            item.id = id;
            db.save(item);
        }
        // Deleting @i1 by id leaves only @i2.
        StaticScheduleDAO.deleteInsuranceItem("@i1");
        assertEquals("[@i2]", ids(StaticScheduleDAO.getAllInsuranceItems()));
    }

    static String ids(List<? extends Entity> entities) {
        List<String> ids = new ArrayList<>();
        for (Entity entity : entities) {
            ids.add(entity.id);
        }
        return ids.toString();
    }
}
