// Stand-in for RealisticSeasons: a calendar date.
package me.casperge.realisticseasons.calendar;

public class Date {

    private final int day;
    private final int month;

    public Date(int day, int month) {
        this.day = day;
        this.month = month;
    }

    public int getDay() {
        return day;
    }

    public int getMonth() {
        return month;
    }
}
