package unnamed;

public class EffectSprite {
}
