package jp.norvemex.mobileid.installer.env;

/**
 * <p>Interface used with LauncherStrategyFactory,
 * used to store various data as to how to handle exiting from the
 * W Installer application to the home launcher applications.
 * The older ID installer's interface, which the pack installer's Application inherits from.
 * </p>
 */
public interface LauncherStrategy extends com.evdaro.w.installer.env.LauncherStrategy {
}
