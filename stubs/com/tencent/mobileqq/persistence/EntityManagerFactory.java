/* Stand-in for the host's database access factory (not part of the plug-in). */
package com.tencent.mobileqq.persistence;

public abstract class EntityManagerFactory {
}
