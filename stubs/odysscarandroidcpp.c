/*
 * Stand-in for libodysscarandroidcpp.so, the C++ game library, which is a whole game and not
 * part of this project. It drives the Java side through JNI the way the game does: it waits for
 * the screen size, reads the save directory and language, starts OpenGL and sound, then runs
 * frames until exit is requested or BACK (key 27) is held, and closes the sound. Each step, and
 * each change it reads in keys, mouse and joystick, is printed to stderr. A call that leaves a
 * Java exception pending makes main return at once, so that CppThread reports it.
 */
#include <jni.h>
#include <math.h>
#include <stdio.h>
#include <time.h>

static JNIEnv *env;
static jclass cls;

#define CALL(Type, name, sig, ...) \
  (*env)->CallStatic##Type##Method(env, cls, (*env)->GetStaticMethodID(env, cls, name, sig), ##__VA_ARGS__)
#define STEP(call) do { call; if ((*env)->ExceptionCheck(env)) return; } while (0)

static void printString(const char *what, jstring s)
{
  const char *chars = (*env)->GetStringUTFChars(env, s, NULL);
  fprintf(stderr, "game: %s %s\n", what, chars);
  (*env)->ReleaseStringUTFChars(env, s, chars);
}

static void watch(const char *what, double now, double *last)
{
  if (now != *last)
    fprintf(stderr, "game: %s %g\n", what, now);
  *last = now;
}

JNIEXPORT void JNICALL Java_dalletia_android_uAndroid_main(JNIEnv *e, jclass c)
{
  jint width, height, check, keys, i;
  jboolean exitRequested;
  jstring text;
  double lastKeys = 0, mouseX = 0, mouseY = 0, mouseButtons = 0, joyButtons = 0, axis0 = 0, axis1 = 0;
  struct timespec frameTime = {0, 10000000};

  env = e;
  cls = c;
  STEP(width = CALL(Int, "getScreenWidth", "()I"));
  STEP(height = CALL(Int, "getScreenHeight", "()I"));
  fprintf(stderr, "game: screen %dx%d\n", width, height);
  STEP(text = CALL(Object, "getSaveDirectory", "()Ljava/lang/String;"));
  printString("save directory", text);
  STEP(text = CALL(Object, "getLanguage", "()Ljava/lang/String;"));
  printString("language", text);
  STEP(CALL(Void, "startGl", "()V"));
  fprintf(stderr, "game: OpenGL started\n");
  STEP(i = CALL(Int, "openSound", "(IZ)I", 22050, JNI_FALSE));
  fprintf(stderr, "game: sound opened, %d samples a buffer\n", i);

  for (;;)
  {
    STEP(exitRequested = CALL(Boolean, "isExitRequested", "()Z"));
    if (exitRequested)
      break;
    STEP(check = CALL(Int, "checkGl", "()I"));
    if (check != 3)
      fprintf(stderr, "game: checkGl %d\n", check);
    STEP(keys = CALL(Int, "getKeys", "()I"));
    watch("keys", keys, &lastKeys);
    for (i = 0; i < 4 && ((keys >> (i * 8)) & 0xFF) != 27; i++)
      ;
    if (i < 4)
      break;
    STEP(watch("mouse x", CALL(Int, "getMouseAxis", "(I)I", 0), &mouseX));
    STEP(watch("mouse y", CALL(Int, "getMouseAxis", "(I)I", 1), &mouseY));
    STEP(watch("mouse buttons", CALL(Int, "getMouseButtons", "()I"), &mouseButtons));
    STEP(watch("joystick buttons", CALL(Int, "getJoystickButtons", "()I"), &joyButtons));
    STEP(watch("joystick axis 0", CALL(Float, "getJoystickAxis", "(I)F", 0), &axis0));
    STEP(watch("joystick axis 1", CALL(Float, "getJoystickAxis", "(I)F", 1), &axis1));
    STEP(CALL(Void, "swapGlBuffers", "()V"));
    nanosleep(&frameTime, NULL);
  }
  fprintf(stderr, "game: exit\n");
  STEP(CALL(Void, "closeSound", "()V"));
  fprintf(stderr, "game: sound closed, main returns\n");
}

/* A 440 Hz tone for the 22050 Hz mono sound that main opens. */
JNIEXPORT jboolean JNICALL Java_dalletia_android_uAndroid_fillSoundBuffer(JNIEnv *e, jclass c, jshortArray buf, jint userData)
{
  static double phase = 0;
  jsize n = (*e)->GetArrayLength(e, buf), i;
  jshort samples[n];

  for (i = 0; i < n; i++)
  {
    samples[i] = (jshort)(8000 * sin(phase));
    phase = fmod(phase + 2 * M_PI * 440 / 22050, 2 * M_PI);
  }
  (*e)->SetShortArrayRegion(e, buf, 0, n, samples);
  return JNI_TRUE;
}
