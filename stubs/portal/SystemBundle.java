/*
 * Stands in for Liferay Portal's OSGi framework: an in-process Felix framework, started on first
 * use, whose system bundle the portal API finds through ServiceLoader.
 */
package portal;

import com.liferay.portal.kernel.module.util.SystemBundleProvider;

import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.apache.felix.framework.FrameworkFactory;
import org.osgi.framework.Bundle;
import org.osgi.framework.launch.Framework;

public class SystemBundle implements SystemBundleProvider {

	private static Framework framework;

	/**
	 * Starts Felix on first call; Liferay itself runs Equinox.
	 */
	@Override
	public synchronized Bundle getSystemBundle() {
		if (framework == null) {
			try {
				Map<String, String> config = new HashMap<>();
				config.put("org.osgi.framework.storage", Files.createTempDirectory("osgi").toString());
				config.put("org.osgi.framework.storage.clean", "onFirstInit");
				framework = new FrameworkFactory().newFramework(config);
				framework.start();
			}
			catch (Exception e) {
				throw new IllegalStateException(e);
			}
		}
		return framework;
	}
}
