/*
 * Small Spring Boot app that the test starts. It prints each received Consul event payload and
 * each heartbeat value so the test can wait on those lines.
 */
package su.obvaza.discovery;

import java.util.function.Consumer;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.cloud.client.discovery.event.HeartbeatEvent;
import org.springframework.context.annotation.Bean;
import org.springframework.context.event.EventListener;

@SpringBootApplication
public class ExampleApplication {

  public static void main(String[] args) {
    SpringApplication.run(ExampleApplication.class, args);
  }

  @Bean
  public Consumer<String> events() {
    return payload -> System.out.println("Consul event: " + payload);
  }

  @EventListener
  public void catalogChanged(HeartbeatEvent event) {
    System.out.println("Consul catalog index: " + event.getValue());
  }
}
