/*
 * Wires the policy into the gateway's own request, response and execution context objects so it
 * can be driven from tests or the command line. run turns each body into a message carrying the
 * given headers and installs that flow on the request or response. It then blocks until the phase
 * handler completes and returns the flow now held there. main reads the configuration file and
 * standard input, then prints each message's headers and content, or the interruption's status,
 * key and message.
 */
package com.mineza.policy.cloudevents;

// Stands in for the Gravitee gateway, which cannot run message APIs here: runs the policy with the gateway's own classes.
// Usage: request|response <configuration.json> [Name=value ...]; one message a line of standard input.

import com.fasterxml.jackson.databind.ObjectMapper;
import com.mineza.policy.cloudevents.configuration.CloudEventsTransformationPolicyConfiguration;

import io.gravitee.gateway.api.buffer.Buffer;
import io.gravitee.gateway.api.http.HttpHeaders;
import io.gravitee.gateway.reactive.api.message.DefaultMessage;
import io.gravitee.gateway.reactive.api.message.Message;
import io.gravitee.gateway.reactive.core.context.AbstractRequest;
import io.gravitee.gateway.reactive.core.context.AbstractResponse;
import io.gravitee.gateway.reactive.core.context.DefaultExecutionContext;
import io.gravitee.gateway.reactive.core.context.interruption.InterruptionFailureException;
import io.reactivex.rxjava3.core.Flowable;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.List;

public class GatewayExample {

  /**
   * args[0] is the phase, args[1] the configuration path, and any further arguments are Name=value
   * headers added to every message.
   */
  public static void main(String[] args) throws Exception {
    var configuration = new ObjectMapper().readValue(new File(args[1]), CloudEventsTransformationPolicyConfiguration.class);
    var bodies = new BufferedReader(new InputStreamReader(System.in)).lines().toList();
    run(configuration, args[0], bodies, Arrays.copyOfRange(args, 2, args.length))
      .blockingSubscribe(
        message -> System.out.println(message.headers().toListValuesMap() + "\n" + message.content()),
        error -> {
          // Policy failures arrive as InterruptionFailureException, whose execution failure
          // carries the status code, key and message printed here.
          var failure = ((InterruptionFailureException) error).getExecutionFailure();
          System.out.println(failure.statusCode() + " " + failure.key() + ": " + failure.message());
        });
    System.exit(0); // the expression language leaves a non-daemon thread running
  }

  static Flowable<Message> run(CloudEventsTransformationPolicyConfiguration configuration, String phase, List<String> bodies, String... headers) {
    // Anonymous subclasses make the abstract request and response usable as plain holders of the
    // message flows that the policy reads and replaces.
    var request = new AbstractRequest() {};
    var response = new AbstractResponse() {};
    // The map runs once per subscription, so each subscriber gets new message objects with the
    // headers added again.
    var messages = Flowable.fromIterable(bodies).map(body -> {
      Message message = DefaultMessage.builder().headers(HttpHeaders.create()).content(Buffer.buffer(body)).build();
      for (String header : headers) {
        // Splitting at the first '=' only keeps values that themselves contain '=' whole.
        var nameValue = header.split("=", 2);
        message.headers().add(nameValue[0], nameValue[1]);
      }
      return message;
    });
    var ctx = new DefaultExecutionContext(request, response);
    var policy = new CloudEventsTransformationPolicy(configuration);
    // Any phase other than "request" is treated as the response phase.
    if ("request".equals(phase)) {
      request.messages(messages);
      policy.onMessageRequest(ctx).blockingAwait();
      // Reading the flow back after the handler returns yields whatever the policy installed in
      // place of the original messages.
      return request.messages();
    }
    response.messages(messages);
    policy.onMessageResponse(ctx).blockingAwait();
    return response.messages();
  }
}
