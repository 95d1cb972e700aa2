/*
 * Defers Consul service registration until ConsulManager runs the callback it is given. The
 * constructor hands the manager a lambda that calls the inherited start, and the override of start
 * is empty. The context's lifecycle start call therefore does nothing, and only that callback
 * reaches the superclass logic.
 */
package su.obvaza.discovery;

import org.springframework.cloud.client.serviceregistry.AutoServiceRegistrationProperties;
import org.springframework.cloud.consul.discovery.ConsulDiscoveryProperties;
import org.springframework.cloud.consul.serviceregistry.ConsulAutoRegistration;
import org.springframework.cloud.consul.serviceregistry.ConsulAutoServiceRegistration;
import org.springframework.cloud.consul.serviceregistry.ConsulServiceRegistry;

public class LateInitConsulAutoServiceRegistration extends ConsulAutoServiceRegistration {

  public LateInitConsulAutoServiceRegistration(
      ConsulServiceRegistry serviceRegistry,
      AutoServiceRegistrationProperties autoServiceRegistrationProperties,
      ConsulDiscoveryProperties properties,
      ConsulAutoRegistration registration,
      ConsulManager consulManager) {
    super(serviceRegistry, autoServiceRegistrationProperties, properties, registration);
    // Registration is deferred until the Consul connection is available
    consulManager.addAfterConnectionEstablishedAction(() -> super.start());
  }

  /**
   * Empty, so the context's own start call is a no-op and the real start comes only through the
   * ConsulManager callback.
   */
  @Override
  public void start() {
  }
}
