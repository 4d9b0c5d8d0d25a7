/*
 * Parses protocol buffer messages from bytes and keeps one lazily built adapter per message,
 * builder and enum class. The constructors scan the given classes for fields whose declared type
 * is exactly Extension, read them statically and add them to a registry that adapters can consult.
 * parseFrom checks its arguments, wraps the bytes in a WireInput and asks the cached
 * MessageAdapter for the message type to read them.
 */
package com.squareup.wire;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** 
 * 	进行消息的解析和管理，通过java反射注册extensions扩展
 */
@SuppressWarnings("unchecked") 
public final class Wire {

	/**
	 * 	保存Message类与其MessageAdapter的映射关系集合
	 */
    private final Map<Class<? extends Message>, MessageAdapter<? extends Message>> messageAdapters =
    		new LinkedHashMap<Class<? extends Message>, MessageAdapter<? extends Message>>();
    
    /**
     * Like messageAdapters, these caches are touched only inside synchronized accessors, so
     * concurrent lookups share one adapter per class.
     */
    private final Map<Class<? extends Message.Builder>, BuilderAdapter<? extends Message.Builder>> builderAdapters =
    		new LinkedHashMap<Class<? extends Message.Builder>, BuilderAdapter<? extends Message.Builder>>();
    
    private final Map<Class<? extends ProtoEnum>, EnumAdapter<? extends ProtoEnum>> enumAdapters =
    		new LinkedHashMap<Class<? extends ProtoEnum>, EnumAdapter<? extends ProtoEnum>>();

    final ExtensionRegistry registry = new ExtensionRegistry();

    public Wire(List<Class<?>> extensionClasses) {
      // 通过反射取出各类中类型为Extension的静态字段并注册
      for (Class<?> extensionClass : extensionClasses) {
        for (Field field : extensionClass.getDeclaredFields()) {
          // The match is on the exact declared type, and field.get(null) passes no instance, which
          // works only for static fields.
          if (field.getType().equals(Extension.class)) {
            try {
              registry.add((Extension<?, ?>) field.get(null));
            } catch (IllegalAccessException e) {
              // An inaccessible Extension field cannot be registered, so construction fails with
              // an error instead of silently skipping it.
              throw new AssertionError(e); // Unexpected.
            }
          }
        }
      }
    }

	public Wire(Class<?>... extensions) {
		this(Arrays.asList(extensions));
	}

	/**
	 * The cast is unchecked, but the adapter was created for messageType, so its result has that
	 * type.
	 */
	private <M extends Message> M read(WireInput input, Class<M> messageType) throws IOException {
		return (M) messageAdapter(messageType).read(input);
	}

	/** 把byte[]数组数据解析成Message */
	public <M extends Message> M parseFrom(byte[] bytes, Class<M> messageType) throws IOException {
		Preconditions.checkNotNull(bytes, "bytes");
		Preconditions.checkNotNull(messageType, "messageClass");
		return read(WireInput.newInstance(bytes), messageType);
	}

	/**
	 * Creates the adapter on first request and reuses it afterwards; synchronization keeps two
	 * threads from building separate adapters for the same class.
	 */
	synchronized <M extends Message> MessageAdapter<M> messageAdapter(Class<M> messageType) {
		MessageAdapter<M> adapter = (MessageAdapter<M>) messageAdapters.get(messageType);
		if (adapter == null) {
			adapter = new MessageAdapter<M>(this, messageType);
			messageAdapters.put(messageType, adapter);
		}
		return adapter;
	}

	synchronized <B extends Message.Builder> BuilderAdapter<B> builderAdapter(Class<B> builderType) {
		BuilderAdapter<B> adapter = (BuilderAdapter<B>) builderAdapters.get(builderType);
		if (adapter == null) {
			adapter = new BuilderAdapter<B>(builderType);
			builderAdapters.put(builderType, adapter);
		}
		return adapter;
	}

	synchronized <E extends ProtoEnum> EnumAdapter<E> enumAdapter(Class<E> enumType) {
		EnumAdapter<E> adapter = (EnumAdapter<E>) enumAdapters.get(enumType);
		if (adapter == null) {
			adapter = new EnumAdapter<E>(enumType);
			enumAdapters.put(enumType, adapter);
		}
		return adapter;
	}

}
