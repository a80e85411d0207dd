/*
 * Declares an empty abstract base type with no state or behavior.
 */
package com.prisavik.portablesoftphonepackage.calls;

public abstract class AbstractCallController {
}
