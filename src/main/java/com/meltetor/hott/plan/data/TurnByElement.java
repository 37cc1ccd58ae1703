/*
 * Describes a flight-plan step that turns by a relative angle in degrees and converts it to and
 * from a small text block.
 */
package com.meltetor.hott.plan.data;

import java.util.Locale;

public class TurnByElement extends FlightPlanElement {
    
    private double              angle      = 0.0;                   // in [deg]

    /**
     * Leaves the angle at 0.0.
     */
    protected TurnByElement() {
    }
    
    public TurnByElement(double angle) {
        super();
        this.angle = angle;
    }
    
    /**
     * @param turnBy text in the form written by {@link #serialize()}
     */
    public TurnByElement(String turnBy) {
        turnBy = turnBy.replace("\n", "");
        turnBy = turnBy.replace(" ", "");
        // The angle runs from its key to the last closing brace, after spaces and newlines are
        // stripped.
        this.angle = Double.valueOf(turnBy.substring(turnBy.indexOf("angle:") + 6, turnBy.lastIndexOf("}")).trim());
    }

    @Override
    public String serialize() {
        return String.format(Locale.ENGLISH, "turnBy {\n  angle: %6.3f\n};\n", angle);
    }


    public double getAngle() {
        return angle;
    }

    /**
     * Sets the turn angle.
     *
     * @param angle
     */
    public void setAngle(double angle) {
        this.angle = angle;
    }
}
