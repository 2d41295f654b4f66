package unnamed;

public class Animation2 {
}
