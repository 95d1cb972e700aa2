/*
 * Catalog watch whose start is handed to ConsulManager as a callback, with automatic startup by
 * the application context switched off.
 */
package su.obvaza.discovery;

import com.ecwid.consul.v1.ConsulClient;

import org.springframework.cloud.consul.discovery.ConsulCatalogWatch;
import org.springframework.cloud.consul.discovery.ConsulDiscoveryProperties;
import org.springframework.scheduling.TaskScheduler;

public class LateInitConsulCatalogWatch extends ConsulCatalogWatch {
  public LateInitConsulCatalogWatch(ConsulDiscoveryProperties properties,
      ConsulClient consul,
      TaskScheduler taskScheduler,
      ConsulManager consulManager) {
    super(properties, consul, taskScheduler);
    // super.start() in the lambda calls the inherited start directly, which isAutoStartup below
    // leaves to this callback.
    consulManager.addAfterConnectionEstablishedAction(() -> super.start());
  }

  // Started only once the Consul connection is established, not by the context
  @Override
  public boolean isAutoStartup() {
    return false;
  }
}
