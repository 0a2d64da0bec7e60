/*
 * An immutable value holder: the constructor fixes all five values and each getter only returns
 * its field, so a changed dashboard reading needs a new instance, which SdkManager.setInDashParams
 * then swaps in whole.
 */
package com.evtetro.sdk.tracking.base;

/**
 * Vehicle values read from the dashboard by the SDK's caller; any of them may be unknown (null).
 */
public class InDashParams {

    private final Integer fastChargeIndicator;

    private final Integer distanceToEmpty;

    private final Integer stateOfCharge;

    private final Integer chargingFinishTime;

    private final Integer totalMileage;

    /**
     * All five parameters are Integer, so passing them in the wrong order still compiles; the
     * order is fastChargeIndicator, distanceToEmpty, stateOfCharge, chargingFinishTime,
     * totalMileage.
     */
    public InDashParams(Integer fastChargeIndicator, Integer distanceToEmpty, Integer stateOfCharge,
                        Integer chargingFinishTime, Integer totalMileage) {
        this.fastChargeIndicator = fastChargeIndicator;
        this.distanceToEmpty = distanceToEmpty;
        this.stateOfCharge = stateOfCharge;
        this.chargingFinishTime = chargingFinishTime;
        this.totalMileage = totalMileage;
    }

    public Integer getFastChargeIndicator() {
        return fastChargeIndicator;
    }

    public Integer getDistanceToEmpty() {
        return distanceToEmpty;
    }

    public Integer getStateOfCharge() {
        return stateOfCharge;
    }

    public Integer getChargingFinishTime() {
        return chargingFinishTime;
    }

    public Integer getTotalMileage() {
        return totalMileage;
    }
}
