/*
 * Abstract SettingsScreen subclass that adds no members of its own.
 */
package app.settings.listeners;

import settings.SettingsScreen;

public abstract class ConfigPageBase extends SettingsScreen {
}
