/*
 * Wires deferred-start versions of the Consul event service, binder, auto service registration and
 * catalog watch. One ConsulManager, built from the ConsulClient, is shared by all of them. Each
 * late-init bean gives its start action to that manager, so the actions gather on a single
 * instance.
 */
package su.obvaza.discovery;

import com.ecwid.consul.v1.ConsulClient;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.autoconfigure.AutoConfigureBefore;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.cloud.client.serviceregistry.AutoServiceRegistrationProperties;
import org.springframework.cloud.consul.binder.ConsulBinder;
import org.springframework.cloud.consul.discovery.ConsulCatalogWatch;
import org.springframework.cloud.consul.discovery.ConsulCatalogWatchAutoConfiguration;
import org.springframework.cloud.consul.discovery.ConsulDiscoveryProperties;
import org.springframework.cloud.consul.serviceregistry.ConsulAutoRegistration;
import org.springframework.cloud.consul.serviceregistry.ConsulAutoServiceRegistration;
import org.springframework.cloud.consul.serviceregistry.ConsulAutoServiceRegistrationAutoConfiguration;
import org.springframework.cloud.consul.serviceregistry.ConsulServiceRegistry;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.scheduling.TaskScheduler;

/**
 * Active only when su.obvaza.discovery.enabled is exactly "true". Ordered before the Consul
 * auto-registration and catalog watch configurations so these late-init beans are defined first.
 */
@Configuration
@ConditionalOnProperty(value = "su.obvaza.discovery.enabled", havingValue = "true")
@AutoConfigureBefore({ConsulAutoServiceRegistrationAutoConfiguration.class, ConsulCatalogWatchAutoConfiguration.class})
public class ObvazaDiscoveryAutoConfiguration {

  @Bean
  public LateInitEventService eventService(ConsulClient consulClient, ConsulManager consulManager) {
    // The first constructor argument is passed as null, and the mapper is a fresh ObjectMapper
    // with default settings rather than one taken from the context.
    return new LateInitEventService(null, consulClient, new ObjectMapper(), consulManager);
  }

  @Bean
  public ConsulBinder consulBinder(LateInitEventService eventService, ConsulManager consulManager) {
    return new LateInitConsulBinder(eventService, consulManager);
  }

  @Bean
  public ConsulAutoServiceRegistration consulAutoServiceRegistration(ConsulServiceRegistry serviceRegistry,
      AutoServiceRegistrationProperties autoServiceRegistrationProperties,
      ConsulDiscoveryProperties properties, ConsulAutoRegistration registration, ConsulManager consulManager) {
    return new LateInitConsulAutoServiceRegistration(
        serviceRegistry,
        autoServiceRegistrationProperties,
        properties,
        registration,
        consulManager
    );
  }

  @Bean
  public ConsulCatalogWatch consulCatalogWatch(ConsulDiscoveryProperties properties, ConsulClient consul,
      @Qualifier("catalogWatchTaskScheduler") TaskScheduler taskScheduler,
      ConsulManager consulManager) {
    return new LateInitConsulCatalogWatch(properties, consul, taskScheduler, consulManager);
  }

  @Bean
  public ConsulManager consulManager(ConsulClient consulClient) {
    return new ConsulManager(consulClient);
  }
}
