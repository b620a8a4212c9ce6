/*
 * Builds Gson type adapters for ordinary classes by reflection, binding JSON object members to
 * declared fields. create gathers the bound fields of the class and each superclass through
 * getBoundFields. Every field gets one entry per JSON name: its SerializedName value and
 * alternates, or else the naming policy's name. These entries go into Adapter, which reads by
 * looking up each incoming member name and writes by walking the entries in insertion order. The
 * Excluder decides inclusion separately for writing and reading, and a field-level JsonAdapter
 * takes precedence over the adapter Gson would pick.
 */
package com.google.gson.internal.bind;

import com.google.gson.FieldNamingStrategy;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.annotations.JsonAdapter;
import com.google.gson.annotations.SerializedName;
import com.google.gson.internal.$Gson$Types;
import com.google.gson.internal.ConstructorConstructor;
import com.google.gson.internal.Excluder;
import com.google.gson.internal.ObjectConstructor;
import com.google.gson.internal.Primitives;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class i implements TypeAdapterFactory {

	private final ConstructorConstructor constructorConstructor;
	private final FieldNamingStrategy fieldNamingPolicy;
	private final Excluder excluder;
	/**
	 * Consulted only for fields that carry a JsonAdapter annotation.
	 */
	private final JsonAdapterAnnotationTypeAdapterFactory jsonAdapterFactory;

	public i(ConstructorConstructor constructorConstructor,
			FieldNamingStrategy fieldNamingPolicy, Excluder excluder, JsonAdapterAnnotationTypeAdapterFactory jsonAdapterFactory) {
		this.constructorConstructor = constructorConstructor;
		this.fieldNamingPolicy = fieldNamingPolicy;
		this.excluder = excluder;
		this.jsonAdapterFactory = jsonAdapterFactory;
	}

	/**
	 * A field is included only if neither its declared type nor the field itself is excluded for
	 * the given direction.
	 */
	public boolean includeField(Field f, boolean serialize) {
		return includeField(f, serialize, excluder);
	}

	static boolean includeField(Field f, boolean serialize, Excluder excluder) {
		return !excluder.excludeClass(f.getType(), serialize) && !excluder.excludeField(f, serialize);
	}

	/**
	 * Example: value "a" with alternate {"b"} yields ["a", "b"]. Without the annotation the result
	 * is the single name from the naming policy.
	 */
	private List<String> getFieldNames(Field f) {
		SerializedName annotation = f.getAnnotation(SerializedName.class);
		if (annotation == null) {
			return Collections.singletonList(fieldNamingPolicy.translateName(f));
		}

		String serializedName = annotation.value();
		String[] alternates = annotation.alternate();
		if (alternates.length == 0) {
			return Collections.singletonList(serializedName);
		}

		List<String> fieldNames = new ArrayList<String>(alternates.length + 1);
		fieldNames.add(serializedName);
		for (String alternate : alternates) {
			fieldNames.add(alternate);
		}
		return fieldNames;
	}

	@Override
	public <T> TypeAdapter<T> create(Gson gson, final TypeToken<T> type) {
		Class<? super T> raw = type.getRawType();

		// Primitive classes such as int.class are not assignable to Object. Returning null lets
		// Gson ask its other factories.
		if (!Object.class.isAssignableFrom(raw)) {
			return null; // it's a primitive!
		}

		ObjectConstructor<T> constructor = constructorConstructor.get(type);
		return new Adapter<T>(constructor, getBoundFields(gson, type, raw));
	}

	/**
	 * Creates the binding of a field in the JSON to a field in the Java class.
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	private BoundField createBoundField(
			final Gson context, final Field field, final String name,
			final TypeToken<?> fieldType, boolean serialize, boolean deserialize) {
		// Recorded so that read can avoid storing null into a primitive field.
		final boolean isPrimitive = Primitives.isPrimitive(fieldType.getRawType());

		JsonAdapter annotation = field.getAnnotation(JsonAdapter.class);
		TypeAdapter<?> mapped = null;
		if (annotation != null) {
			mapped = jsonAdapterFactory.getTypeAdapter(constructorConstructor, context, fieldType, annotation);
		}
		// Computed before the fallback below, so it is true only when the annotation produced an
		// adapter.
		final boolean jsonAdapterPresent = mapped != null;
		if (mapped == null) mapped = context.getAdapter(fieldType);

		final TypeAdapter<Object> finalTypeAdapter = (TypeAdapter<Object>) mapped;
		return new BoundField(name, serialize, deserialize) {
			@Override
			void write(JsonWriter writer, Object value)
					throws IOException, IllegalAccessException {
				Object fieldValue = field.get(value);
				// A field-level adapter is used as is; otherwise the runtime type decides
				TypeAdapter t = jsonAdapterPresent ? finalTypeAdapter
						: new TypeAdapterRuntimeTypeWrapper(context, finalTypeAdapter, fieldType.getType());
				t.write(writer, fieldValue);
			}

			@Override
			void read(JsonReader reader, Object value)
					throws IOException, IllegalAccessException {
				Object fieldValue = finalTypeAdapter.read(reader);
				// A JSON null for an int field leaves its current value in place, because
				// field.set with null on a primitive field throws IllegalArgumentException.
				if (fieldValue != null || !isPrimitive) {
					field.set(value, fieldValue);
				}
			}

			@Override
			public boolean writeField(Object value) throws IOException, IllegalAccessException {
				// Skips a field that refers to the very object being written, which would
				// otherwise recurse without end.
				return serialized && field.get(value) != value;
			}
		};
	}

	private Map<String, BoundField> getBoundFields(Gson context, TypeToken<?> type,
			Class<?> raw) {
		Map<String, BoundField> result = new LinkedHashMap<String, BoundField>();
		// Interfaces have no instance fields, so the map stays empty.
		if (raw.isInterface()) {
			return result;
		}

		Type declaredType = type.getType();
		// Walks from the given class up through its superclasses, so subclass fields are entered
		// before inherited ones.
		while (raw != Object.class) {
			Field[] fields = raw.getDeclaredFields();
			for (Field field : fields) {
				boolean serialize = includeField(field, true);
				boolean deserialize = includeField(field, false);
				if (!serialize && !deserialize) {
					continue;
				}
				// Makes private fields readable and writable. That is why IllegalAccessException
				// is later treated as an AssertionError.
				field.setAccessible(true);
				// Resolves type variables against the concrete type. Example: a field of type T in
				// Box<T>, seen through Box<String>, is bound as String.
				Type fieldType = $Gson$Types.resolve(type.getType(), raw, field.getGenericType());
				List<String> fieldNames = getFieldNames(field);
				BoundField previous = null;
				for (int i = 0, size = fieldNames.size(); i < size; ++i) {
					String name = fieldNames.get(i);
					// Alternate names are for reading only, so just the first name is ever
					// written.
					if (i != 0) serialize = false; // only serialize the default name
					BoundField boundField =
					  createBoundField(
					    context, field, name, TypeToken.get(fieldType), serialize, deserialize);
					BoundField replaced = result.put(name, boundField);
					// Remembers the first entry this field displaced. After all its names are
					// added, any displacement throws, whether the clash is within one class or
					// with a subclass field of the same name.
					if (previous == null) previous = replaced;
				}
				if (previous != null) {
					throw new IllegalArgumentException(declaredType
							+ " declares multiple JSON fields named " + previous.name);
				}
			}
			// Resolves the superclass with the current type arguments, so inherited generic fields
			// resolve correctly on the next pass.
			type = TypeToken.get($Gson$Types.resolve(type.getType(), raw, raw.getGenericSuperclass()));
			raw = type.getRawType();
		}
		return result;
	}

	/**
	 * One JSON name bound to one field. A field with alternates has several instances sharing the
	 * same Field.
	 */
	static abstract class BoundField {
		final String name;
		final boolean serialized;
		final boolean deserialized;

		protected BoundField(String name, boolean serialized, boolean deserialized) {
			this.name = name;
			this.serialized = serialized;
			this.deserialized = deserialized;
		}

		abstract void write(JsonWriter writer, Object value) throws IOException,
				IllegalAccessException;

		abstract void read(JsonReader reader, Object value) throws IOException,
				IllegalAccessException;

		abstract boolean writeField(Object value) throws IOException, IllegalAccessException;
	}

	public static final class Adapter<T> extends TypeAdapter<T> {
		private final ObjectConstructor<T> constructor;
		private final Map<String, BoundField> boundFields;

		Adapter(ObjectConstructor<T> instanceCreator,
				Map<String, BoundField> boundFields) {
			this.constructor = instanceCreator;
			this.boundFields = boundFields;
		}

		@Override
		public T read(JsonReader in) throws IOException {
			// A JSON null yields null without calling the constructor.
			if (in.peek() == JsonToken.NULL) {
				in.nextNull();
				return null;
			}

			T instance = constructor.construct();
			try {
				in.beginObject();
				while (in.hasNext()) {
					String name = in.nextName();
					BoundField field = boundFields.get(name);
					// Unknown members and members excluded from reading are skipped, so extra
					// server fields do not fail parsing.
					if (field == null || !field.deserialized) {
						in.skipValue();
					} else {
						field.read(in, instance);
					}
				}
			} catch (IllegalStateException e) {
				// Reader state errors, such as a non-object where an object is expected, surface
				// as JsonSyntaxException.
				throw new JsonSyntaxException(e);
			} catch (IllegalAccessException e) {
				throw new AssertionError(e);
			}
			in.endObject();
			return instance;
		}

		@Override
		public void write(JsonWriter out, T value) throws IOException {
			if (value == null) {
				out.nullValue();
				return;
			}

			out.beginObject();
			try {
				// LinkedHashMap keeps insertion order, so members are written subclass fields
				// first, then inherited ones.
				for (BoundField boundField : boundFields.values()) {
					if (boundField.writeField(value)) {
						out.name(boundField.name);
						boundField.write(out, value);
					}
				}
			} catch (IllegalAccessException e) {
				throw new AssertionError(e);
			}
			out.endObject();
		}
	}
}
