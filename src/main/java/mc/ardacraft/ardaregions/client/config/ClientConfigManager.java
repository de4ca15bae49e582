/*
 * Declares an empty client config class with no fields or methods yet.
 */
package mc.ardacraft.ardaregions.client.config;

public class ClientConfigManager {
    
}
