/*
 * Keeps two dates that only ever move forward: each setter stores the later of the current and the
 * new value.
 */
package com.ralrodex.common.sync;

import java.util.Date;

public class SyncedDate {

    public Date dateFromPage;
    public Date serviceDate;

    /**
     * The new value is kept when nothing is stored yet or when it is not earlier than the stored
     * date.
     */
    public void setDateFromPage(Date dateFromPage) {
        this.dateFromPage = this.dateFromPage != null && this.dateFromPage.after(dateFromPage) ?
                this.dateFromPage : dateFromPage;
    }

    public void setServiceDate(Date serviceDate) {
        this.serviceDate = this.serviceDate != null && this.serviceDate.after(serviceDate) ?
                this.serviceDate : serviceDate;
    }
}
