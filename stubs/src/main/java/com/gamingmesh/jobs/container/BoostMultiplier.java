// Stand-in for Jobs Reborn: a job's boost per currency; 0.3 pays 30% more.
package com.gamingmesh.jobs.container;

import java.util.EnumMap;
import java.util.Map;

public class BoostMultiplier {

    private final Map<CurrencyType, Double> boosts = new EnumMap<>(CurrencyType.class);

    public BoostMultiplier add(CurrencyType type, double boost) {
        boosts.put(type, boost);
        return this;
    }

    public double get(CurrencyType type) {
        return boosts.getOrDefault(type, 0.0);
    }
}
