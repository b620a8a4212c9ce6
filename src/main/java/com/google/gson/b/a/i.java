package com.google.gson.b.a;

import com.google.gson.JsonSyntaxException;
import com.google.gson.q;
import com.google.gson.r;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class i implements r {

	private final com.google.gson.b.c a;
	private final com.google.gson.d b_3;
	private final com.google.gson.b.d c;
	private final d d;

	public i(com.google.gson.b.c constructorConstructor,
			com.google.gson.d fieldNamingPolicy, com.google.gson.b.d excluder, d jsonAdapterFactory) {
		this.a = constructorConstructor;
		this.b_3 = fieldNamingPolicy;
		this.c = excluder;
		this.d = jsonAdapterFactory;
	}

	public boolean a(Field f, boolean serialize) {
		return a(f, serialize, c);
	}

	static boolean a(Field f, boolean serialize, com.google.gson.b.d excluder) {
		// A field is left out in a direction when either its declared type or the field itself is
		// excluded for that direction.
		return !excluder.a(f.getType(), serialize) && !excluder.a(f, serialize);
	}

	/**
	 * Returns the JSON names for a field. The first is the one written, and any further ones are
	 * accepted only when reading.
	 */
	private List<String> a(Field f) {
		com.google.gson.a.c annotation = f.getAnnotation(com.google.gson.a.c.class);
		if (annotation == null) {
			return Collections.singletonList(b_3.a(f));
		}

		String serializedName = annotation.a();
		String[] alternates = annotation.b();
		if (alternates.length == 0) {
			return Collections.singletonList(serializedName);
		}

		// Sized for the primary name plus every alternate, e.g. two alternates give capacity 3.
		List<String> fieldNames = new ArrayList<String>(alternates.length + 1);
		fieldNames.add(serializedName);
		for (String alternate : alternates) {
			fieldNames.add(alternate);
		}
		return fieldNames;
	}

	@Override
	public <T> q<T> a(com.google.gson.e gson, final com.google.gson.c.a_2<T> type) {
		Class<? super T> raw = type.a();

		// Primitive classes are not subclasses of Object, so returning null leaves them to other
		// factories.
		if (!Object.class.isAssignableFrom(raw)) {
			return null; // it's a primitive!
		}

		com.google.gson.b.h<T> constructor = a.a(type);
		return new a_2<T>(constructor, a(gson, type, raw));
	}

	/**
	 * Creates the binding of a field in the JSON to a field in the Java class.
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	private b a(
			final com.google.gson.e context, final Field field, final String name,
			final com.google.gson.c.a_2<?> fieldType, boolean serialize, boolean deserialize) {
		final boolean isPrimitive = com.google.gson.b.i.a(fieldType.a());

		com.google.gson.a.b annotation = field.getAnnotation(com.google.gson.a.b.class);
		q<?> mapped = null;
		if (annotation != null) {
			mapped = d.a(a, context, fieldType, annotation);
		}
		// Records whether a field-level annotation supplied the adapter, which decides how values
		// are written.
		final boolean jsonAdapterPresent = mapped != null;
		if (mapped == null) mapped = context.a(fieldType);

		final q<Object> finalTypeAdapter = (q<Object>) mapped;
		return new b(name, serialize, deserialize) {
			@Override
			void a(com.google.gson.stream.c writer, Object value)
					throws IOException, IllegalAccessException {
				Object fieldValue = field.get(value);
				// A field-level adapter is used as is; otherwise the runtime type decides
				q t = jsonAdapterPresent ? finalTypeAdapter
						: new m(context, finalTypeAdapter, fieldType.b());
				t.a(writer, fieldValue);
			}

			@Override
			void a(com.google.gson.stream.a_2 reader, Object value)
					throws IOException, IllegalAccessException {
				Object fieldValue = finalTypeAdapter.b(reader);
				// A JSON null leaves a primitive field at its current value instead of trying to
				// store null into it.
				if (fieldValue != null || !isPrimitive) {
					field.set(value, fieldValue);
				}
			}

			@Override
			public boolean a(Object value) throws IOException, IllegalAccessException {
				// A field that refers to the object itself is not written, which keeps
				// self-references from recursing without end.
				return i && field.get(value) != value;
			}
		};
	}

	private Map<String, b> a(com.google.gson.e context, com.google.gson.c.a_2<?> type,
			Class<?> raw) {
		Map<String, b> result = new LinkedHashMap<String, b>();
		// Interfaces have no instance fields to bind, so their map stays empty.
		if (raw.isInterface()) {
			return result;
		}

		Type declaredType = type.b();
		// Walks from the class up to, but not including, Object; subclass fields enter the map
		// before inherited ones.
		while (raw != Object.class) {
			Field[] fields = raw.getDeclaredFields();
			for (Field field : fields) {
				boolean serialize = a(field, true);
				boolean deserialize = a(field, false);
				if (!serialize && !deserialize) {
					continue;
				}
				field.setAccessible(true);
				Type fieldType = com.google.gson.b.b.a(type.b(), raw, field.getGenericType());
				List<String> fieldNames = a(field);
				b previous = null;
				for (int i = 0, size = fieldNames.size(); i < size; ++i) {
					String name = fieldNames.get(i);
					// Alternates are bound for reading only, so output always uses the primary
					// name.
					if (i != 0) serialize = false; // only serialize the default name
					b boundField =
					  a(
					    context, field, name, com.google.gson.c.a_2.a(fieldType), serialize, deserialize);
					b replaced = result.put(name, boundField);
					// Keeps the first binding this field displaced. A name clash with any earlier
					// field, including one declared in a subclass, fails below.
					if (previous == null) previous = replaced;
				}
				if (previous != null) {
					throw new IllegalArgumentException(declaredType
							+ " declares multiple JSON fields named " + previous.h);
				}
			}
			// Resolves the superclass against the current type so inherited generic fields get
			// concrete types.
			type = com.google.gson.c.a_2.a(com.google.gson.b.b.a(type.b(), raw, raw.getGenericSuperclass()));
			raw = type.a();
		}
		return result;
	}

	static abstract class b {
		final String h;
		final boolean i;
		final boolean j;

		protected b(String name, boolean serialized, boolean deserialized) {
			this.h = name;
			this.i = serialized;
			this.j = deserialized;
		}

		abstract void a(com.google.gson.stream.c writer, Object value) throws IOException,
				IllegalAccessException;

		abstract void a(com.google.gson.stream.a_2 reader, Object value) throws IOException,
				IllegalAccessException;

		abstract boolean a(Object value) throws IOException, IllegalAccessException;
	}

	public static final class a_2<T> extends q<T> {
		private final com.google.gson.b.h<T> a;
		private final Map<String, b> b_3;

		a_2(com.google.gson.b.h<T> instanceCreator,
				Map<String, b> boundFields) {
			this.a = instanceCreator;
			this.b_3 = boundFields;
		}

		@Override
		public T b(com.google.gson.stream.a_2 in) throws IOException {
			if (in.f() == com.google.gson.stream.b.NULL) {
				in.j();
				return null;
			}

			T instance = a.a();
			try {
				in.c();
				while (in.e()) {
					String name = in.g();
					b field = b_3.get(name);
					// Names with no binding, or whose field is not read, are not applied to the
					// instance.
					if (field == null || !field.j) {
						in.n();
					} else {
						field.a(in, instance);
					}
				}
			} catch (IllegalStateException e) {
				throw new JsonSyntaxException(e);
			} catch (IllegalAccessException e) {
				// Fields were made accessible when bound, so this is treated as unreachable.
				throw new AssertionError(e);
			}
			in.d();
			return instance;
		}

		@Override
		public void a(com.google.gson.stream.c out, T value) throws IOException {
			if (value == null) {
				out.f();
				return;
			}

			out.d();
			try {
				for (b boundField : b_3.values()) {
					if (boundField.a(value)) {
						out.a(boundField.h);
						boundField.a(out, value);
					}
				}
			} catch (IllegalAccessException e) {
				throw new AssertionError(e);
			}
			out.e();
		}
	}
}
