/*
 * Wraps each request and response message in a CloudEvents v1 JSON envelope. toCloudEvents fills
 * one shared CloudEventBuilder from configured expressions, ce_ headers, extensions and the
 * message body. It then serializes the builder with the JSON event format resolved once in the
 * constructor, and replaces the body along with its Content-Type and Content-Length headers. A
 * failure in any step interrupts the message with a 500 failure keyed
 * CLOUD_EVENTS_TRANSFORMATION_ERROR.
 */
package com.mineza.policy.cloudevents;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.mineza.policy.cloudevents.configuration.CloudEventsTransformationPolicyConfiguration;

import io.cloudevents.core.builder.CloudEventBuilder;
import io.cloudevents.core.format.EventFormat;
import io.cloudevents.core.provider.EventFormatProvider;
import io.cloudevents.jackson.JsonCloudEventData;
import io.gravitee.common.http.HttpStatusCode;
import io.gravitee.el.TemplateEngine;
import io.gravitee.gateway.api.buffer.Buffer;
import io.gravitee.gateway.reactive.api.ExecutionFailure;
import io.gravitee.gateway.reactive.api.context.MessageExecutionContext;
import io.gravitee.gateway.reactive.api.message.Message;
import io.gravitee.gateway.reactive.api.policy.Policy;
import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.core.Flowable;
import io.reactivex.rxjava3.core.Maybe;
import io.reactivex.rxjava3.functions.Consumer;

import java.net.URI;
import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Map;
import java.util.concurrent.Callable;

public class CloudEventsTransformationPolicy implements Policy {
  /**
   * The trailing-token check makes a body such as 42 apples fail to parse, instead of being read
   * as the number 42, so that body takes the non-JSON data path.
   */
  private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper().enable(DeserializationFeature.FAIL_ON_TRAILING_TOKENS);
  private static final String CLOUD_EVENTS_TRANSFORMATION_ERROR = "CLOUD_EVENTS_TRANSFORMATION_ERROR";
  private final CloudEventsTransformationPolicyConfiguration configuration;
  private EventFormat jsonEventFormat;

  public CloudEventsTransformationPolicy(CloudEventsTransformationPolicyConfiguration configuration) {
      this.configuration = configuration;

      setupEventFormatProvider();
  }

  private void setupEventFormatProvider() {
    final ClassLoader currentContextClassLoader = Thread.currentThread().getContextClassLoader();
    
    // resolve the event format with the policy's class loader as context class loader, then restore the previous one
    try {
      Thread.currentThread().setContextClassLoader(CloudEventsTransformationPolicy.class.getClassLoader());
      this.jsonEventFormat = EventFormatProvider.getInstance().resolveFormat("application/cloudevents+json");
    } finally {
      Thread.currentThread().setContextClassLoader(currentContextClassLoader);
    }
  }

  @Override
  public String id() {
      return "cloud-events";
  }

  @Override
  public Completable onMessageRequest(final MessageExecutionContext ctx) {
      return ctx.request().onMessage(message -> toCloudEvents(ctx, message));
  }

  @Override
  public Completable onMessageResponse(final MessageExecutionContext ctx) {
      return ctx.response().onMessage(message -> toCloudEvents(ctx, message));
  }

  private Maybe<Message> toCloudEvents(final MessageExecutionContext ctx, final Message message) {
      final var templateEngine = ctx.getTemplateEngine(message);
      final CloudEventBuilder builder = CloudEventBuilder.v1();
      // mergeArray subscribes to every step that writes to the shared builder, and andThen waits
      // for all of them to complete before build() runs. Any error, such as URI.create rejecting a
      // source, skips to onErrorResumeNext.
      return Completable.mergeArray(
            compute(message, "id", configuration::getId, templateEngine, builder::withId),
            compute(message, "type", configuration::getType, templateEngine, builder::withType),
            compute(message, "source", configuration::getSource, templateEngine, s -> builder.withSource(URI.create(s))),
            compute(message, "subject", configuration::getSubject, templateEngine, builder::withSubject),
            computeTime(builder, message),
            assignExtensions(templateEngine, builder),
            Maybe.fromCallable(message::content)
                .filter(content -> content.length() > 0)
                .doOnSuccess(content -> {
                    // A body that parses as JSON is embedded as a JSON tree, and the Content-Type
                    // header is passed through unchanged as the data content type.
                    try {
                        var jsonNode = OBJECT_MAPPER.readTree(content.getBytes());
                        builder.withData(message.headers().get("Content-Type"), JsonCloudEventData.wrap(jsonNode));
                    } catch (Exception e) {
                      var contentType = message.headers().get("Content-Type");
                      // under a JSON or no content type, data is written as JSON: text goes as a JSON string
                      var bytes = contentType == null || contentType.matches("(application|text)/([a-zA-Z]+\\+)?json(;.*)*") ? OBJECT_MAPPER.writeValueAsBytes(content.toString()) : content.getBytes();
                      builder.withData(contentType, bytes);
                    }
                })
                .ignoreElement()
      ).andThen(Maybe.fromCallable(() -> {
        // build() throws when id, source or type was left unset, and that ends in the 500 failure
        // below.
        var buffer = Buffer.buffer(jsonEventFormat.serialize(builder.build()));
        message.content(buffer);
        // Content-Length is recomputed from the serialized envelope because the body length has
        // changed.
        message.headers().set("Content-Length", Integer.toString(buffer.length()));
        message.headers().set("Content-Type", "application/cloudevents+json");
        return message;
      })).onErrorResumeNext(throwable -> ctx.interruptMessageWith(
        new ExecutionFailure(HttpStatusCode.INTERNAL_SERVER_ERROR_500)
          .key(CLOUD_EVENTS_TRANSFORMATION_ERROR)
          .message("Unable to create cloud-events object")
          .parameters(Map.of("throwable", throwable)))
      );
  }

  /**
   * A non-null configured value is evaluated as a template against the message. Only a null
   * configuration falls back to the ce_<field> header, so an expression that evaluates to nothing
   * leaves the field unset rather than using the header. When neither yields a value, the consumer
   * is not called.
   */
  private Completable compute(final Message message, final String field, final Callable<String> callable, final TemplateEngine templateEngine, final Consumer<String> consumer) {
    return Maybe.fromCallable(callable)
      .map(value -> templateEngine.eval(value, String.class))
      .defaultIfEmpty(Maybe.fromCallable(() -> message.headers().get("ce_" + field)))
      .flatMapMaybe(value -> value)
      .doOnSuccess(consumer)
      .ignoreElement();
  }

  /**
   * The header is read when the merge is assembled. A missing or unparseable ce_time, such as one
   * without an offset, leaves time unset and still completes.
   */
  private Completable computeTime(CloudEventBuilder builder, final Message message) {
    String s = message.headers().get("ce_time");
    if (s != null) {
        try {
            builder.withTime(OffsetDateTime.parse(s, DateTimeFormatter.ISO_OFFSET_DATE_TIME));
        } catch (Exception ignored) { }
    }
    return Completable.complete();
  }

  /**
   * Each extension value is evaluated against the message. A result that is not a String makes the
   * cast throw inside doOnSuccess, which onErrorComplete also absorbs, so that extension is
   * dropped.
   */
  private Completable assignExtensions(final TemplateEngine templateEngine, CloudEventBuilder builder) {
    if (this.configuration.getExtensions() == null || this.configuration.getExtensions().isEmpty()) {
      return Completable.complete();
    }

    return Flowable.fromIterable(this.configuration.getExtensions())
        .flatMapMaybe(extension -> templateEngine
          .eval(extension.getValue(), Object.class)
          .doOnSuccess(extValue -> builder.withExtension(extension.getName(), (String) extValue))
          .onErrorComplete()) // so if a field is not evaluated, it won't be added to the extensions. Must not make the whole thing fail
        .ignoreElements();
  }
}
