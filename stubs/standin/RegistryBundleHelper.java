package standin;

import static standin.Stubs.DEFAULT;
import static standin.Stubs.stub;

import com.liferay.registry.Registry;
import com.liferay.registry.RegistryUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.connect.FrameworkUtilHelper;

/**
 * Part of the portal stand-in: outside OSGi FrameworkUtil.getBundle finds no bundle, so API classes such as
 * JournalArticleLocalServiceUtil can't reach their services. FrameworkUtil asks this helper (ServiceLoader):
 * its bundle's context hands out the services of the stand-in's registry.
 */
public class RegistryBundleHelper implements FrameworkUtilHelper {

	@Override
	public Optional<Bundle> getBundle(Class<?> clazz) {
		Registry registry = RegistryUtil.getRegistry();
		Map<ServiceReference<?>, com.liferay.registry.ServiceReference<Object>> references = new HashMap<>();
		BundleContext context = stub(BundleContext.class, (m, a) -> {
			if (m.equals("getService")) {
				return registry.getService(references.get(a[0]));
			}
			if (!m.equals("getServiceReferences") || !(a[0] instanceof String)) {
				return DEFAULT;
			}
			List<ServiceReference<?>> found = new ArrayList<>();
			com.liferay.registry.ServiceReference<Object>[] registered = registry.getServiceReferences((String)a[0], (String)a[1]);
			for (com.liferay.registry.ServiceReference<Object> reference : registered == null ? new com.liferay.registry.ServiceReference[0] : registered) {
				ServiceReference<?> osgiReference = stub(ServiceReference.class, (m2, a2) -> DEFAULT);
				references.put(osgiReference, reference);
				found.add(osgiReference);
			}
			return found.isEmpty() ? null : found.toArray(new ServiceReference<?>[0]);
		});
		return Optional.of(stub(Bundle.class, (m, a) -> m.equals("getBundleContext") ? context : DEFAULT));
	}
}
