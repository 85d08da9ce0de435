// Stand-in for the game's zombie.scripting.objects.CharacterTrait: character traits.
package zombie.scripting.objects;

public enum CharacterTrait {
    SHORT_SIGHTED
}
