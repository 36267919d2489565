package jp.norvemex.mobileid.installer.mts.install;

import android.content.pm.IPackageInstallObserver;

import jp.norvemex.mobileid.installer.interfaces.DataParameter;
import jp.norvemex.mobileid.installer.pack.model.MtsPackListGson;
import jp.norvemex.mobileid.installer.pack.model.ServicePackMts;
import jp.norvemex.mobileid.installer.util.InstallerUtil;

/**
 * An abstract class of IPackageInstallObserver.<br>
 * This class holds a {@link MtsPackListGson.PackMts.Content} instance.<br>
 * The update of information in content is executed in
 * {@link AbstractCommonInstallObserver#packageInstalled(String, int)} method.
 * 
 */
public abstract class AbstractCommonInstallObserver extends
        IPackageInstallObserver.Stub {

	private final ServicePackMts servicePackMts;
	private MtsPackListGson.PackMts.Content mContent = null;

	/**
	 * Creates a new instance with {@link ServicePackMts}.
	 * 
	 * @param servicePackMts
	 *            the service pack being installed
	 */
	public AbstractCommonInstallObserver(final ServicePackMts servicePackMts) {
		this.servicePackMts = servicePackMts;
	}

	/**
	 * Records the install failure reason in the content when the install
	 * did not succeed.
	 * 
	 * @param packageName
	 *            package name
	 * @param returnCode
	 *            the result of package installed. see
	 *            {@link IPackageInstallObserver#packageInstalled} for
	 *            additional details.
	 */
	@Override
	public void packageInstalled(final String packageName, final int returnCode) {

		// Only returnCode 1 counts as success. Any other code stores reason 310 and the raw code
		// as text, and only if setContent was called before the install finished.
		if (mContent != null && returnCode != InstallerUtil.PackageManagerValues.INSTALL_SUCCEEDED) {
			mContent.setInstallReasonCode(DataParameter.ErrorCode.PACK_INSTALL_APK);
			mContent.setInstallReason(String.valueOf(returnCode));
		}
	}

	/**
	 * May be set after construction; it must be in place before packageInstalled runs, or a
	 * failure is not recorded.
	 */
	public void setContent(final MtsPackListGson.PackMts.Content content) {
		mContent = content;
	}

	public ServicePackMts getServicePackMts() {
		return servicePackMts;
	}
}
