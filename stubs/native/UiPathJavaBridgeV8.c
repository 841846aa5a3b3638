/*
 * Stand-in for the host's native bridge library UiPathJavaBridgeV8, which cannot be had here.
 * run hands each line of the process's standard input to UiPathBridge.OnProductVersionChanged,
 * as the host does when it names the folder of the current implementation version, and returns
 * when the input ends. javaShutdown says on stderr that it was told of the shutdown.
 */
#include <jni.h>
#include <stdio.h>
#include <string.h>

JNIEXPORT void JNICALL Java_UiPath_UiPathBridge_run(JNIEnv *env, jobject bridge)
{
	char line[4096];
	jmethodID changed = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, bridge),
			"OnProductVersionChanged", "(Ljava/lang/String;)V");

	if (changed == NULL)
		return;
	while (fgets(line, sizeof line, stdin) != NULL) {
		jstring folder;

		line[strcspn(line, "\r\n")] = '\0';
		folder = (*env)->NewStringUTF(env, line);
		(*env)->CallVoidMethod(env, bridge, changed, folder);
		(*env)->DeleteLocalRef(env, folder);
		// A Java exception stays pending and is thrown by run.
		if ((*env)->ExceptionCheck(env))
			return;
	}
}

JNIEXPORT void JNICALL Java_UiPath_UiPathBridge_javaShutdown(JNIEnv *env, jobject bridge)
{
	fprintf(stderr, "javaShutdown: native bridge told of the JVM shutdown\n");
}
