/*
 * Checks the CloudEvents transformation policy by parsing a JSON configuration with Jackson,
 * running one message through GatewayExample and comparing the envelope text, headers or
 * interruption failure. A last test reads plugin.properties and builds the named class by
 * reflection to compare its id.
 */
package com.mineza.policy.cloudevents;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.mineza.policy.cloudevents.configuration.CloudEventsTransformationPolicyConfiguration;

import io.gravitee.gateway.reactive.api.message.Message;
import io.gravitee.gateway.reactive.core.context.interruption.InterruptionFailureException;
import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.Properties;

class CloudEventsTransformationPolicyTest {
  /**
   * Runs a single body in the given phase and blocks for the first resulting message, so a policy
   * failure comes out as a thrown exception; headers are Name=value strings.
   */
  private static Message transform(String configuration, String phase, String body, String... headers) throws Exception {
    var config = new ObjectMapper().readValue(configuration, CloudEventsTransformationPolicyConfiguration.class);
    return GatewayExample.run(config, phase, List.of(body), headers).blockingFirst();
  }

  @Test
  void request_builds_envelope_from_templates_and_leaves_out_extension_that_fails() throws Exception {
    // The id and tenant come from header templates and the subject from a JSON path; the path for
    // "missing" finds nothing in {"name":"a"}, so the expected envelope keeps tenant but has no
    // missing key.
    var message = transform("{\"id\":\"{#message.headers['X-Id'][0]}\",\"type\":\"order\",\"source\":\"/orders\","
        + "\"subject\":\"{#jsonPath(#message.content, '$.name')}\",\"extensions\":[{\"name\":\"tenant\",\"value\":\"{#message.headers['X-Tenant'][0]}\"},"
        + "{\"name\":\"missing\",\"value\":\"{#jsonPath(#message.content, '$.missing')}\"}]}",
      "request", "{\"name\":\"a\"}", "X-Id=42", "X-Tenant=acme");
    // Fixes the attribute order (specversion, id, source, type, subject, extensions, data) and
    // shows that a JSON body is embedded as an object, not a string.
    assertEquals("{\"specversion\":\"1.0\",\"id\":\"42\",\"source\":\"/orders\",\"type\":\"order\",\"subject\":\"a\",\"tenant\":\"acme\",\"data\":{\"name\":\"a\"}}",
      message.content().toString());
    assertEquals("application/cloudevents+json", message.headers().get("Content-Type"));
    // Content-Length must match the new envelope's length, not the original body's.
    assertEquals(String.valueOf(message.content().length()), message.headers().get("Content-Length"));
  }

  @Test
  void response_takes_attributes_and_time_from_headers_and_carries_text() throws Exception {
    // With an empty configuration the attributes come from ce_ headers, and "{#x}" appears
    // literally, so header values are not evaluated as templates.
    var head = "{\"specversion\":\"1.0\",\"id\":\"7\",\"source\":\"/s\",\"type\":\"t\",";
    assertEquals(head + "\"subject\":\"{#x}\",\"time\":\"2026-12-11T10:00:00Z\",\"data\":\"hello\"}", transform("{}", "response", "hello",
      "ce_id=7", "ce_type=t", "ce_source=/s", "ce_subject={#x}", "ce_time=2026-12-11T10:00:00Z").content().toString());
    // Adding Content-Type text/plain adds a datacontenttype attribute and moves the body from a
    // plain data string to data_base64.
    assertEquals(head + "\"datacontenttype\":\"text/plain\",\"data_base64\":\"NDIgYXBwbGVz\"}",
      transform("{}", "response", "42 apples", "ce_id=7", "ce_type=t", "ce_source=/s", "Content-Type=text/plain").content().toString());
  }

  @Test
  void interrupts_message_without_id() {
    // Neither an id in the configuration nor a ce_id header is given, so the policy must interrupt
    // with status 500 and this key.
    var error = assertThrows(InterruptionFailureException.class, () -> transform("{\"type\":\"t\",\"source\":\"/s\"}", "request", "{}"));
    assertEquals(500, error.getExecutionFailure().statusCode());
    assertEquals("CLOUD_EVENTS_TRANSFORMATION_ERROR", error.getExecutionFailure().key());
  }

  @Test
  void plugin_properties_names_the_policy_and_its_id() throws Exception {
    var properties = new Properties();
    // The class property must name a class with a configuration constructor, and the id property
    // must equal that policy's id().
    properties.load(getClass().getResourceAsStream("/plugin.properties"));
    var policy = (CloudEventsTransformationPolicy) Class.forName(properties.getProperty("class"))
      .getConstructor(CloudEventsTransformationPolicyConfiguration.class).newInstance(new CloudEventsTransformationPolicyConfiguration());
    assertEquals(properties.getProperty("id"), policy.id());
  }
}
