/*
 * Plain holder for an id, a title, a Boolean check flag and a timer-type string, with a getter and
 * setter for each and no other logic.
 */
package com.alvodor.youtuze;

public class MiniItem {

    /**
     * Boxed, so getCheck returns null until setCheck is called.
     */
    private Boolean check;
    private String id;
    private String title;
    private String timertype;

    public Boolean getCheck() {
        return check;
    }
    public String getId() {
        return id;
    }
    public String getTimerType() { return timertype; }
    public String getTitle() {
        return title;
    }

    public void setCheck(Boolean check) {
        this.check = check;
    }
    public void setId(String id) {
        this.id = id;
    }
    public void setTimerType(String timertype) { this.timertype = timertype; }
    public void setTitle(String title) {
        this.title = title;
    }
}
