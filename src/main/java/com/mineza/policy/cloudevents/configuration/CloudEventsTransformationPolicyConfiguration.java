/*
 * Holds the policy settings: id, type, source and subject templates, each replaced by its ce_
 * header when null, plus extensions evaluated per message.
 */
package com.mineza.policy.cloudevents.configuration;

import io.gravitee.policy.api.PolicyConfiguration;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import java.util.List;

@Getter
@Setter
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class CloudEventsTransformationPolicyConfiguration implements PolicyConfiguration {
    // the EL context will be the current message
    private String type;

    private String id;

    private String source;

    private String subject;

    /**
     * When this is null or empty, no extensions are added; otherwise each entry's name and
     * evaluated value become one extension attribute.
     */
    private List<Extension> extensions;

}
