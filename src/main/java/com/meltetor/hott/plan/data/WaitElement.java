/*
 * Describes a flight-plan step that waits for an integer duration and converts it to and from a
 * small text block.
 */
package com.meltetor.hott.plan.data;

import java.util.Locale;

public class WaitElement extends FlightPlanElement {
    
    private int     duration;


    public WaitElement(int duration) {
        super();
        this.duration = duration;
    }
    
    /**
     * @param wait text in the form written by {@link #serialize()}
     */
    public WaitElement(String wait) {
        wait = wait.replace("\n", "");
        wait = wait.replace(" ", "");
        // Without a duration key the duration stays 0; otherwise it runs from the key to the
        // closing brace after it.
        if (wait.contains("duration:")) this.duration = Integer.valueOf(wait.substring(wait.indexOf("duration:") + 9, wait.substring(wait.indexOf("duration:")).indexOf("}") + wait.indexOf("duration:")).trim());
    }
    
    @Override
    public String serialize() {
            return String.format(Locale.ENGLISH, "wait {\n  duration: %d\n};\n", duration);
    }
    
    public int getDuration() {
        return duration;
    }

}
