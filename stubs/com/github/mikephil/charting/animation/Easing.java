// Stand-in for the charting library's Easing: only names the easing curve passed to animateX.
package com.github.mikephil.charting.animation;

public class Easing {

    public enum EasingOption {
        EaseInOutCubic
    }
}
