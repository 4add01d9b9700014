package com.mineza.policy.cloudevents.configuration;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * One configured extension; the no-args constructor and setters let JSON configuration bind to it.
 */
@Getter
@Setter
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class Extension {
    // the CloudEvents extension's name
    private String name;

    // evaluated with the EL against the current message
    private String value;
}
