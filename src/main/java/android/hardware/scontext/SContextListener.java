/*
 * Stand-in for Samsung's sensor-context listener (android.hardware.scontext.SContextListener, a
 * phone maker's API), beside SContextEvent and SContextAirMotion: the callback an air-motion
 * gesture would reach. Nothing on this machine sends such events.
 */
package android.hardware.scontext;

public interface SContextListener {

    void onSContextChanged(SContextEvent event);
}
