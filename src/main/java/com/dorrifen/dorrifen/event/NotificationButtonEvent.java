/*
 * Fieldless event that NotificationButtonReceiver posts to the default EventBus.
 */
package com.dorrifen.dorrifen.event;

public class NotificationButtonEvent {

}
