/*
 * Wraps the greenDAO Alert table in a lazily created singleton. Counts, reads and pruning are all
 * limited to the owner id of the member in the current session. Plain inserts first trim the
 * owner's oldest alerts once the count reaches the application's cap. Member-online alerts are
 * deduplicated: an existing matching row is refreshed instead of adding a new one.
 */
package com.lannorio.android.utilities.DBHelper;

import com.lannorio.android.OasisApplication;
import com.lannorio.android.OasisSession;
import com.lannorio.android.models.Member;

import de.greenrobot.dao.query.QueryBuilder;
import de.greenrobot.dao.query.WhereCondition;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class AlertDBHelper {
    private static AlertDBHelper instance;
    private AlertDao dao;

    private AlertDBHelper() {

    }

    /**
     * The instance and its dao are set up only on the first call, from the application's alert DAO
     * session, so that session must exist before anything here is used.
     */
    public static AlertDBHelper getInstance() {
        if (instance == null) {
            instance = new AlertDBHelper();
            DaoSession alertDaoSession = OasisApplication.getAlertDaoSession();
            instance.dao = alertDaoSession.getAlertDao();
        }
        return instance;
    }

    /**
     * Pruning runs before the insert, so the new row is never among those cleanUp deletes.
     */
    public void insert(Alert alert) {
        this.cleanUp();
        dao.insert(alert);
    }

    public void insertMemberOnlineAlert(Alert alert) {
        Member member = OasisSession.getCurrentSession().getCurrentMember();
        QueryBuilder<Alert> qb = dao.queryBuilder();
        // A row matches only when member id, current owner id (as a string) and alert code are all
        // equal.
        List<Alert> results =
                qb.where(qb.and(AlertDao.Properties.MemberId.eq(alert.getMemberId()),
                        AlertDao.Properties.OwnerId.eq(String.valueOf(member.getMemberId())),
                        AlertDao.Properties.AlertCode.eq(alert.getAlertCode()))).list();
        // With matches, only the first row is kept, with its received date moved to now; for
        // example, three matches give one refreshed row and two deletions. The incoming alert
        // itself is then never inserted.
        if (results != null && results.size() > 0) {
            Alert firstAlert = results.get(0);
            firstAlert.setReceivedDate(new Date());
            dao.update(firstAlert);
            // remove the remaining duplicate alerts for the same member
            for (int index = 1; index < results.size(); index++) {
                dao.delete(results.get(index));
            }
        } else {
            dao.insert(alert);
        }
    }

    public void insertRSVPAdAlert(Alert alert) {
        // Any type other than 3 throws before anything is written.
        if (alert.getType() != 3) {
            throw new IllegalStateException("Please check the alert type, are you sure the alert is a RSVP Ad type?");
        }
        // insert new one
        dao.insert(alert);
    }

    public void update(Alert alert) {
        dao.update(alert);
    }

    public void batchUpdate(List<Alert> alerts){
        dao.updateInTx(alerts);
    }

    /**
     * Counts only rows whose owner id equals the current member's id as a string; cleanUp uses
     * this count to decide whether to prune.
     */
    public long Count() {
        Member member = OasisSession.getCurrentSession().getCurrentMember();
        QueryBuilder<Alert> qb = dao.queryBuilder();
        qb.where(AlertDao.Properties.OwnerId.eq(String.valueOf(member.getMemberId())));
        return qb.count();
    }

    /**
     * Returns at most count alerts for the current owner, newest received date first, or an empty
     * list when the session has no current member.
     */
    public List<Alert> getTheMostRecentAlertsOrderByTime(int count) {
        QueryBuilder<Alert> qb = dao.queryBuilder();
        Member member = OasisSession.getCurrentSession().getCurrentMember();
        if (member != null) {
            return qb.where(AlertDao.Properties.OwnerId.eq(String.valueOf(member.getMemberId()))).
                    limit(count).orderDesc(AlertDao.Properties.ReceivedDate).list();
        } else {
            return new ArrayList<>();
        }
    }

    public void deleteById(long id) {
        dao.deleteByKey(id);
    }

    public void deleteAll() {
        dao.deleteAll();
    }

    /**
     * Runs only when the owner's count reaches MAX_ALERTS_IN_DB, then deletes the (count - 100)
     * oldest rows by received date, leaving 100; for example, a count of 250 deletes the 150
     * oldest.
     */
    public void cleanUp() {
        final int maxCount = OasisApplication.MAX_ALERTS_IN_DB;
        final int minCount = 100;
        long count = Count();
        if (count >= maxCount) {
            Member member = OasisSession.getCurrentSession().getCurrentMember();
            QueryBuilder<Alert> qb = dao.queryBuilder();
            String sql = "_ID IN (" +
                    "SELECT _ID FROM Alert" +
                    " WHERE OWNER_ID = '" + member.getMemberId() + "' " +
                    "ORDER BY RECEIVED_DATE ASC " +
                    "LIMIT " + (int) (count - minCount) + ")";
            // The delete bypasses greenDAO's entity cache, so the session is cleared right after
            // to drop cached alerts whose rows may be gone.
            qb.where(new WhereCondition.StringCondition(sql)).buildDelete().executeDeleteWithoutDetachingEntities();
            OasisApplication.getAlertDaoSession().clear();
        }
    }


}
