/*
 * Defers EventService initialisation until ConsulManager sees the agent answer, so startup does
 * not fail while Consul is down.
 */
package su.obvaza.discovery;

import com.ecwid.consul.v1.ConsulClient;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.springframework.cloud.consul.binder.EventService;
import org.springframework.cloud.consul.binder.config.ConsulBinderProperties;

/**
 * Event service whose first read of the event index is handed to ConsulManager.
 */
public class LateInitEventService extends EventService {
  private final ConsulManager consulManager;

  public LateInitEventService(ConsulBinderProperties properties, ConsulClient consul,
      ObjectMapper objectMapper, ConsulManager consulManager) {
    super(properties, consul, objectMapper);
    this.consulManager = consulManager;
  }

  @Override
  public void init() {
    // super.init() in the lambda calls the parent method, not this override, so queuing cannot
    // loop.
    consulManager.addAfterConnectionEstablishedAction(() -> super.init());
  }
}
