/*
 * Binds Consul event consumers without needing a live agent. Each consumer gets its own inbound
 * producer, wired to the consumer's input channel and initialised right away. Starting the
 * producer is handed to ConsulManager, so events are only read once the agent has answered.
 */
package su.obvaza.discovery;

import org.springframework.cloud.consul.binder.ConsulBinder;
import org.springframework.cloud.consul.binder.ConsulInboundMessageProducer;
import org.springframework.cloud.consul.binder.EventService;
import org.springframework.cloud.stream.binder.Binding;
import org.springframework.cloud.stream.binder.ConsumerProperties;
import org.springframework.cloud.stream.binder.DefaultBinding;
import org.springframework.messaging.MessageChannel;

/**
 * Consul binder whose consumers start reading events through ConsulManager's after-connection action.
 */
public class LateInitConsulBinder extends ConsulBinder {
  /**
   * The same EventService given to the superclass, kept here so each new producer reads from it.
   */
  private final EventService eventService;
  private final ConsulManager consulManager;

  public LateInitConsulBinder(EventService eventService, ConsulManager consulManager) {
    super(eventService);
    this.eventService = eventService;
    this.consulManager = consulManager;
  }

  @Override
  protected Binding<MessageChannel> doBindConsumer(String name, String group, MessageChannel inputChannel,
      ConsumerProperties properties) {
    ConsulInboundMessageProducer producer = new ConsulInboundMessageProducer(eventService);
    producer.setOutputChannel(inputChannel);
    producer.setBeanFactory(getBeanFactory());
    // Initialisation must finish here, before the deferred start can run on another thread.
    producer.afterPropertiesSet();
    // If the agent has already answered, start runs now on the caller's thread; otherwise
    // ConsulManager's waiting thread runs it later.
    consulManager.addAfterConnectionEstablishedAction(producer::start);
    // The binding takes the producer as its endpoint.
    return new DefaultBinding<>(name, group, inputChannel, producer);
  }
}
