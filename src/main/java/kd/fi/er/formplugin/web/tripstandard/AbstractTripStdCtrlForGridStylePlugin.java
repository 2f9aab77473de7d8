package kd.fi.er.formplugin.web.tripstandard;

/**
 * Trip standard control of the grid-style trip bills, whose expense rows sit under the trip rows
 * (tripentry / entryentity): the layout that AbstractTripStdCtrlPlugin works on as it is.
 */
public abstract class AbstractTripStdCtrlForGridStylePlugin extends AbstractTripStdCtrlPlugin {
}
