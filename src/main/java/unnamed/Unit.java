package unnamed;

public class Unit {
}
