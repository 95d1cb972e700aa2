/*
 * Starts the example app on a port where nothing listens yet, then launches a Node stub agent
 * there. It checks that registration, event delivery and deregistration follow once the agent
 * answers. A second test checks that a non-true enabled value leaves no ConsulManager bean.
 */
package su.obvaza.discovery;

import static org.assertj.core.api.Assertions.assertThat;
import static org.awaitility.Awaitility.await;

import java.net.ServerSocket;

import com.ecwid.consul.v1.ConsulClient;
import com.ecwid.consul.v1.QueryParams;
import com.ecwid.consul.v1.event.model.EventParams;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.test.context.runner.ApplicationContextRunner;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;

@ExtendWith(OutputCaptureExtension.class)
class ObvazaDiscoveryAutoConfigurationTest {

  @Test
  void joinsConsulOnceTheAgentAnswers(CapturedOutput output) throws Exception {
    int port;
    // Binding port 0 and closing the socket gives a port that is free now, so the app starts with
    // Consul unreachable.
    try (var socket = new ServerSocket(0)) {
      port = socket.getLocalPort();
    }
    var context = SpringApplication.run(ExampleApplication.class, "--spring.cloud.consul.port=" + port,
        "--spring.main.lazy-initialization=true");
    var consul = context.getBean(ConsulClient.class);
    // With lazy initialisation on, the registration bean is fetched and started here explicitly.
    context.getBean(LateInitConsulAutoServiceRegistration.class).start();
    // The agent comes up only after the app is running, which exercises the deferred connection
    // path.
    var agent = new ProcessBuilder("node", "stubs/consul-agent.js", "" + port).start();
    try {
      // The first printed heartbeat is taken as the sign that the app has reached the agent.
      await().until(() -> output.getOut().contains("Consul catalog index: "));
      assertThat(consul.getCatalogServices(QueryParams.DEFAULT).getValue()).containsKey("example");
      // Since the connection is already established, this action runs at once on the test thread.
      context.getBean(ConsulManager.class).addAfterConnectionEstablishedAction(
          () -> consul.eventFire("events", "hello", new EventParams(), QueryParams.DEFAULT));
      await().until(() -> output.getOut().contains("Consul event: hello"));
      context.close();
      // Closing the context must deregister the service named example from the catalog.
      assertThat(consul.getCatalogServices(QueryParams.DEFAULT).getValue()).doesNotContainKey("example");
    } finally {
      // Runs even when an assertion fails, so the app stops and the stub agent process is killed.
      context.close();
      agent.destroy();
    }
  }

  @Test
  void definesNothingUnlessEnabledIsExactlyTrue() {
    new ApplicationContextRunner()
        .withUserConfiguration(ObvazaDiscoveryAutoConfiguration.class)
        .withPropertyValues("su.obvaza.discovery.enabled=yes")
        .run(context -> assertThat(context).doesNotHaveBean(ConsulManager.class));
  }
}
