// Stand-in for the Vungle ad SDK's config repository: the SDK's settings store, only handed to CleanupJob here.
package com.vungle.warren.storage;

public class ConfigRepository {
}
