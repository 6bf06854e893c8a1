package com.altalin.vrsecardboard.vr3d.util;

import com.google.vr.sdk.controller.Controller;
import com.google.vr.sdk.controller.Orientation;

/**
 * Estimates shoulder, elbow and wrist positions from the controller orientation, using body
 * proportions scaled by userHeightMeters.
 */
public class GvrArmModel {
    public enum Handedness {
        Right, Left, Unknown
    }
    // The body height of a male 1.72m.
    public float userHeightMeters = 1.72f;

    public Handedness handedness = Handedness.Right;

    // (Preview) Tilt the real controller to get the virtual one pointing the right way.
    public float pointerTiltAngle = 15f;

    // (Preview) Calculate the elbow position using the accelerometer.
    public boolean useAccelerometer = false;

    // Private, Physical Constants. Do not manually change these!
    // Shoulder offsets, scaled by the user height.
    private static final Vector3 defaultShoulderRight = new Vector3(0.1111f, -0.1111f, -0.0200f);
    private static final Vector3 defaultShoulderLeft = new Vector3(-0.1111f, -0.1111f, -0.0200f);
    private static final Vector3 defaultShoulderUnknown = new Vector3(0.0f, -0.1111f, -0.0200f);

    // Elbow "sweet spot" offsets relative to the shoulder, scaled by the user height.
    private static final Vector3 defaultElbowRight = new Vector3(0.0111f, -0.05f, 0.15f);
    private static final Vector3 defaultElbowLeft = new Vector3(-0.0111f, -0.05f, 0.15f);
    private static final Vector3 defaultElbowUnknown = new Vector3(0.0f, -0.05f, 0.15f);

    // Average distance between the wrist and elbow.
    private static final float LOWER_ARM_LENGTH = 0.14f;
    // Average distance between the elbow and shoulder.
    private static final float UPPER_ARM_LENGTH = 0.15f;
    // Low-pass filter constant.
    private static final float ACCEL_FILTER_STRENGTH = 0.9f;
    // Maximum distance of the elbow from its sweet spot, relative to the user height.
    private static final float MAX_ELBOW_DIST = 0.1f;

    public Vector3 shoulderPosition;
    public Vector3 elbowPosition;
    public Vector3 wristPosition;
    private Vector3 elbowSweetSpot;
    public Orientation wristRotation;
    private Vector3 pointerPosition;
    private boolean firstUpdate;
    public Vector3 rayDirection;
    private Controller controller;
    private static GvrArmModel instance;

    public static GvrArmModel getInstance(Controller controller){
        // Once an instance exists, later controllers are ignored. A null controller on the first
        // call returns null.
        if(instance == null & controller != null) {
            instance = new GvrArmModel(controller);
        }
        return instance;
    }
    public GvrArmModel(Controller controller){
        this.controller = controller;
    }

    void OnDestroy() {
        // Clearing the singleton lets the next getInstance build a new model.
        instance = null;
    }

    void Start() {
        // Create IK arm model joints.
        CreateArmJoints();
        firstUpdate = true;
    }

    /**
     * Order matters: handedness sets the shoulder and sweet spot, and the controller supplies the
     * wrist rotation before the constraints use it.
     */
    void Update() {
        // Set Handedness.
        UpdateHandedness();
        UpdateFromController();
        TransformElbow();
        ApplyArmConstraints();
        UpdateRay();
    }

    private void UpdateRay() {
    }

    private void CreateArmJoints() {
        UpdateHandedness();
        elbowPosition = elbowSweetSpot;
        wristPosition = elbowPosition.add(Vector3.forward.multiply(userHeightMeters * LOWER_ARM_LENGTH));
    }

    private void UpdateHandedness() {
        if (handedness == Handedness.Right) {
            // At 1.72 m the right shoulder is about (0.191, -0.191, -0.034).
            shoulderPosition = defaultShoulderRight.multiply(userHeightMeters);
            elbowSweetSpot = shoulderPosition.add(defaultElbowRight.multiply(userHeightMeters));
        } else if (handedness == Handedness.Left) {
            shoulderPosition =defaultShoulderLeft.multiply( userHeightMeters);
            elbowSweetSpot = shoulderPosition.add(defaultElbowLeft.multiply(userHeightMeters));
        } else {
            shoulderPosition = defaultShoulderUnknown.multiply(userHeightMeters);
            elbowSweetSpot = shoulderPosition.add(defaultElbowUnknown.multiply(userHeightMeters));
        }
    }

    private void UpdateFromController() {
        wristRotation = controller.orientation;
    }

    private void ResetState() {
        firstUpdate = true;
    }

    private void TransformElbow() {
        if (!useAccelerometer) {
            // Approximate the elbow position based on the average human arm proportions.
            elbowPosition = elbowSweetSpot;
        }
    }

    private void ApplyArmConstraints() {
        float elbowDist = Vector3.Distance(elbowSweetSpot, elbowPosition);
        // Allowed deviation at 1.72 m is 1.72 * 0.1 = 0.172 m.
        if (elbowDist > userHeightMeters * MAX_ELBOW_DIST) {
            float lateralAdjust = elbowDist - userHeightMeters * MAX_ELBOW_DIST;
            elbowPosition.add(Vector3.diff(elbowSweetSpot, elbowPosition).normalized().multiply(lateralAdjust));
        }

        // Places the wrist one forearm length (1.72 * 0.14 ≈ 0.241 m) along forward, rotated by
        // the wrist orientation.
        wristPosition = Vector3.add(elbowPosition,
                Vector3.forward.transform(new Quaternion(wristRotation.x, wristRotation.y, wristRotation.z, wristRotation.w)).multiply(userHeightMeters * LOWER_ARM_LENGTH));

        // Use Verlet integration to satisfy distance constraints between shoulder, elbow and wrist.
        for (int i = 0; i < VERLET_ITERS; i++) {
            Vector3 forearm = Vector3.diff(elbowPosition, wristPosition);
            float arm = forearm.length();
            // Skips near-zero lengths, which would divide by zero below.
            if (arm > VERLET_EPSILON) {
                // Each end moves half of alpha times the length error. For example, a length of
                // 0.3 against a target of 0.241 gives a scale factor of about -0.0197.
                float diff = (userHeightMeters * LOWER_ARM_LENGTH - arm) * VERLET_ALPHA * 0.5f / arm;
                forearm = Vector3.multiply( forearm, diff);
                elbowPosition.add(forearm);
                wristPosition.subtract(forearm);
            }

            Vector3 upperArm = Vector3.diff(shoulderPosition, elbowPosition);
            float upper = upperArm.length();
            if (upper > VERLET_EPSILON) {
                float diff = (userHeightMeters * UPPER_ARM_LENGTH - upper) * VERLET_ALPHA * 0.5f / upper;
                upperArm = Vector3.multiply(upperArm, diff);
                // Only the elbow moves here; the shoulder stays fixed.
                elbowPosition.subtract(upperArm);
            }
        }
    }
    private static final float VERLET_EPSILON = 0.001f;
    private static final float VERLET_ALPHA = 0.2f;
    private static final float VELOCITY_FILTER_SUPPRESS = 0.99f;
    // minimum 1.0 m/s^2 acceleration to kick on the arm model.
    private static final float MIN_ACCEL = 1.0f;
    // Gravity force in meter/(sec*sec) at the Earth's equator for calculating the height vector
    // from acceleration.
    private static final float GRAVITY_FORCE = 9.807f;
    private static final int VERLET_ITERS = 5;
    private void ApplyArmModel() {
        Quaternion controllerOrientation = new Quaternion(
                controller.orientation.x,
                controller.orientation.y,
                controller.orientation.z,
                controller.orientation.w);
    }
}
