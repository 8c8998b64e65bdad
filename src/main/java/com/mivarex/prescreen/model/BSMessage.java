package com.mivarex.prescreen.model;

/**
 * EventBus event posted by BSSearchActivity when the user picks another search engine;
 * BSPreScreenSettingsMode receives it and shows the new choice in the settings panel. It carries
 * nothing: the receiver reads the stored choice.
 */
public class BSMessage {
}
