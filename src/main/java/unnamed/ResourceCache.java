package unnamed;

public class ResourceCache {
}
