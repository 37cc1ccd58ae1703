// Stand-in for the AirMap SDK's AirMapPilot, the signed-in pilot (pilot sign-in is not available here).
package com.airmap.airmapsdk.models.pilot;

public class AirMapPilot {
}
