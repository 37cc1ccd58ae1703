package com.meltetor.hott.plan.data;

/**
 * Base of every plan command; each subclass supplies its own text form.
 */
public abstract class FlightPlanElement {


    FlightPlanElement() {
    }

    /**
     * Returns a serialized version of this flight plan element.
     *
     * @return Serialized string
     */
    public abstract String serialize();

}
