// Stand-in for Jobs Reborn: what a job pays in.
package com.gamingmesh.jobs.container;

public enum CurrencyType {
    MONEY, EXP, POINTS
}
