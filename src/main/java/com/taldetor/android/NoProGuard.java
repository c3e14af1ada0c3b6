package com.taldetor.android;

/**
 * Declares nothing; only a type's implementing it has any effect.
 */
public interface NoProGuard {
        
        // marker interface for types that should not be obfuscated by ProGuard
}
