/*
 * Declares an empty final class that has no fields or methods.
 */
package org.telegram.utils.twidget;

public final class WidgetCanvas$Blend$$ExternalSyntheticApiModelOutline13 {}
