package com.dordevia.abdiksmod.feature;

import java.util.regex.Pattern;

/** One custom mesh project. A project is a named mesh + animation that is
 *  rendered on the local player with a chosen attach point, offset,
 *  rotation and scale.
 *
 *  <p>The project's name IS its folder name — meshes live at
 *  {@code config/abdiksmod/custom_mesh/<name>/manifest.json}. Names must
 *  be filesystem-safe (letters, digits, underscore, dash). */
public class CustomMeshProject {

    /** Where the mesh can be attached. */
    public static final String[] ATTACH_POINTS = {
            "HEAD", "BODY", "RIGHT_ARM", "LEFT_ARM", "RIGHT_LEG", "LEFT_LEG"
    };

    /**
     * Must match the whole name with at least one character, so the default empty name fails and
     * reload records an error.
     */
    public static final Pattern VALID_NAME = Pattern.compile("[A-Za-z0-9_-]+");

    public String name = "";
    /** A disabled project is skipped at render time. Defaults on. */
    public boolean enabled = true;
    public String attachPoint = "HEAD";
    /**
     * Which render view this project draws in:
     * <ul>
     *   <li>{@code "FIRST_PERSON"} — drawn in the first-person view.</li>
     *   <li>{@code "THIRD_PERSON"} — drawn in the third-person view.</li>
     * </ul>
     */
    public static final String FIRST_PERSON = "FIRST_PERSON";
    public static final String THIRD_PERSON = "THIRD_PERSON";
    /**
     * Compared by exact string in enabledProjectsFor, so any other value is drawn in neither view.
     */
    public String viewMode = THIRD_PERSON;
    /** Name of the animation in the project to play. Empty string (or an
     *  unknown name) plays the first loaded animation. */
    public String animation = "";
    public float offsetX = 0f;
    public float offsetY = 0f;
    public float offsetZ = 0f;
    /** Euler rotation of the mesh. */
    public float rotX = 0f;
    public float rotY = 0f;
    public float rotZ = 0f;
    public float scale = 1f;

    public CustomMeshProject() {}

    public CustomMeshProject(String name) {
        this.name = name;
    }

    /** Cycle to the next attach point; unknown values restart at the first. */
    public static String nextAttachPoint(String current) {
        for (int i = 0; i < ATTACH_POINTS.length; i++) {
            if (ATTACH_POINTS[i].equals(current)) {
                // Wraps around: LEFT_LEG goes back to HEAD.
                return ATTACH_POINTS[(i + 1) % ATTACH_POINTS.length];
            }
        }
        // Null also restarts at HEAD.
        return ATTACH_POINTS[0];
    }

    /** Flip between the two view modes. */
    public static String nextViewMode(String current) {
        // Anything other than FIRST_PERSON, including null or a typo, becomes FIRST_PERSON.
        return FIRST_PERSON.equals(current) ? THIRD_PERSON : FIRST_PERSON;
    }
}
