package javax.device.ui;

/**
 * The attributes a screen holds until it is disposed.
 */
public class ScreenAttributes {
}
