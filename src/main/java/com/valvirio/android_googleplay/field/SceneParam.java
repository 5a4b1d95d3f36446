/*
 * Tag that MenuSceneListener reads as a pressed widget's owner, carrying a state id and an option.
 */
package com.valvirio.android_googleplay.field;

import app.billing.Tag;

final class SceneParam implements Tag {

    public int stateId;
    public int option;
}
